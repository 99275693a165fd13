/*
 * Holds the installed-app list and the chosen sort order for a list screen as LiveData, which UI
 * code observes through a lifecycle owner. fetchAppPackageList reuses a successful result or else
 * calls beginRefresh. beginRefresh posts a loading state, reads installed packages on the io
 * scheduler, and posts the success or error from the main thread. Every query subscription goes
 * into one wrapper that onCleared releases.
 */
package com.elnonia.android.hgpackagemanager.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.elnonia.android.hgpackagemanager.domain.apppackage.AppPackage
import com.elnonia.android.hgpackagemanager.domain.apppackage.AppPackageObservable
import com.elnonia.android.hgpackagemanager.infrastructure.LiveDataResult
import com.elnonia.android.hgpackagemanager.infrastructure.SubscriptionsWrapper
import com.elnonia.android.hgpackagemanager.model.SortType

import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class PackageListFragmentViewModel(
    app: Application,
) : AndroidViewModel(app) {
    /**
     * Wraps the list as a loading, success or error result, and is null until the first fetch.
     */
    private val appPackageListLiveData = MutableLiveData<LiveDataResult<List<AppPackage>>>()
    private val sortTypeLiveData = MutableLiveData<SortType>()
    private val subscriptions = SubscriptionsWrapper()

    fun subscribeAppPackageList(
        lifecycleOwner: LifecycleOwner,
        observer: Observer<LiveDataResult<List<AppPackage>>>
    ) {
        this.appPackageListLiveData.observe(lifecycleOwner, observer)
    }

    fun subscribeSortType(lifecycleOwner: LifecycleOwner, observer: Observer<SortType>) {
        this.sortTypeLiveData.observe(lifecycleOwner, observer)
    }

    /**
     * Returns null until a posted sort type has been applied, because postValue sets the value
     * later on the main thread.
     */
    fun getSortType(): SortType? {
        return sortTypeLiveData.value
    }

    fun updateSortType(sortType: SortType) {
        this.sortTypeLiveData.postValue(sortType)
    }

    /**
     * A null, loading or error result starts a new query.
     */
    fun fetchAppPackageList() {
        val response = appPackageListLiveData.value

        // Re-post an already loaded list instead of reloading it
        if (response != null) {
            if (response.status === LiveDataResult.Status.SUCCESS) {
                appPackageListLiveData.postValue(response)
                return
            }
        }
        beginRefresh()
    }

    fun beginRefresh() {
        // Posted before subscribing, so observers can show progress while the query runs.
        appPackageListLiveData.postValue(LiveDataResult.loading())
        subscriptions.add(AppPackageObservable.getInstalledPackage(getApplication<Application>())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Subscriber<List<AppPackage>>() {
                // The list arrives through onNext, so there is nothing to post on completion.
                override fun onCompleted() {
                }

                override fun onError(e: Throwable) {
                    appPackageListLiveData.postValue(LiveDataResult.error(e))
                }

                override fun onNext(appPackageList: List<AppPackage>) {
                    // Each emitted list replaces the previous value as a success result.
                    appPackageListLiveData.postValue(LiveDataResult.success(appPackageList))
                }
            }))
    }

    override fun onCleared() {
        // Stops any query still running, so it no longer holds this view model.
        subscriptions.unsubscribe()
    }
}
