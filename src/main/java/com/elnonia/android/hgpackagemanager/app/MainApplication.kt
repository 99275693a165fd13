/*
 * Starts the mobile ads SDK at launch with the ad app ID from resources, and provides one shared
 * analytics tracker built from an XML config.
 */
package com.elnonia.android.hgpackagemanager.app

import android.content.Context
import androidx.multidex.MultiDexApplication
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import com.elnonia.android.hgpackagemanager.R

class MainApplication : MultiDexApplication() {
    private var tracker: Tracker? = null

    override fun onCreate() {
        super.onCreate()
        MobileAds.initialize(this, getString(R.string.ad_application_id))
    }

    val defaultTracker: Tracker
        get() {
            // Created on first read, then cached so every later read returns the same tracker.
            if (tracker == null) {
                val ga = GoogleAnalytics.getInstance(this)
                tracker = ga.newTracker(R.xml.global_tracker)
            }
            return tracker!!
        }
}
