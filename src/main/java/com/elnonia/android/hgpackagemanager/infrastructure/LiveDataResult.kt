/*
 * Wraps a value for LiveData together with a load status. The factories fix which fields are
 * filled: success carries only data, error carries only a throwable, and loading carries neither.
 */
package com.elnonia.android.hgpackagemanager.infrastructure

data class LiveDataResult<out T>(val status: Status, val data: T?, val throwable: Throwable?) {

    enum class Status { SUCCESS, LOADING, ERROR }

    companion object {
        fun <T> success(data: T?): LiveDataResult<T> {
            return LiveDataResult(Status.SUCCESS, data, null)
        }

        fun <T> error(throwable: Throwable): LiveDataResult<T> {
            return LiveDataResult(Status.ERROR, null, throwable)
        }

        fun <T> loading(): LiveDataResult<T> {
            return LiveDataResult(Status.LOADING, null, null)
        }
    }
}
