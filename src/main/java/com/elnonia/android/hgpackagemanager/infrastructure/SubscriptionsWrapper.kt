/*
 * Collects Rx subscriptions so they can be cancelled together.
 */
package com.elnonia.android.hgpackagemanager.infrastructure

import rx.Subscription
import rx.subscriptions.CompositeSubscription

class SubscriptionsWrapper {
    private var compositeSubscription: CompositeSubscription? = null

    fun add(subscription: Subscription) {
        if(compositeSubscription == null) compositeSubscription = CompositeSubscription()
        compositeSubscription!!.add(subscription)
    }

    fun unsubscribe() {
        // Dropping the cancelled composite matters because an unsubscribed one would cancel any
        // later addition at once, so the next add starts with a fresh one.
        compositeSubscription?.unsubscribe()
        compositeSubscription = null
    }
}
