/*
 * Wraps the package repository in cold RxJava Observables. Each subscription builds a fresh
 * repository and runs the query synchronously when subscribed. It then emits the whole list once
 * and completes, or passes whatever the query throws to onError.
 */
package com.elnonia.android.hgpackagemanager.domain.apppackage

import android.content.Context
import rx.Observable

class AppPackageObservable {
    companion object {
        fun getInstalledPackage(context: Context) : Observable<List<AppPackage>> {
            return Observable.create { subscriber ->
                val repository = AppPackageRepository()
                val data = try {
                    repository.getInstalledPackageList(context)
                } catch (throwable: Throwable) {
                    subscriber.onError(throwable)
                    // Returning here ensures onNext and onCompleted never follow onError; only
                    // exceptions from the repository call are caught, not ones thrown by the
                    // subscriber.
                    return@create
                }
                subscriber.onNext(data)
                subscriber.onCompleted()
            }
        }

        @Deprecated("特定のAndroidバージョンから正しい値を取得できなくなったので使用しないこと")
        fun getRunningPackage(context: Context) : Observable<List<AppPackage>> {
            return Observable.create { subscriber ->
                val repository = AppPackageRepository()
                val data = try {
                    repository.getRunningPackageList(context)
                } catch (throwable: Throwable) {
                    subscriber.onError(throwable)
                    return@create
                }
                subscriber.onNext(data)
                subscriber.onCompleted()
            }
        }
    }
}
