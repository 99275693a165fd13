/*
 * Tests the domain and view-model code without the UI: which installed packages count as running,
 * how sort codes and byte sizes convert, and when the package-list view model reloads. The
 * view-model test observes results through a bare lifecycle owner and idles the main looper until
 * each fetch settles.
 */
package com.elnonia.android.hgpackagemanager

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import com.elnonia.android.hgpackagemanager.AppHost.application
import com.elnonia.android.hgpackagemanager.AppHost.install
import com.elnonia.android.hgpackagemanager.domain.apppackage.AppPackage
import com.elnonia.android.hgpackagemanager.domain.apppackage.AppPackageObservable
import com.elnonia.android.hgpackagemanager.infrastructure.LiveDataResult
import com.elnonia.android.hgpackagemanager.infrastructure.LiveDataResult.Status
import com.elnonia.android.hgpackagemanager.infrastructure.UnitUtil
import com.elnonia.android.hgpackagemanager.model.SortType
import com.elnonia.android.hgpackagemanager.viewmodel.PackageListFragmentViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DomainTest {
    @Test
    @Suppress("DEPRECATION")
    fun runningPackagesAreThoseOfTheRunningProcesses() {
        install("com.example.camera", "Camera")
        val activityManager = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A process named with a ':' suffix counts for its package, a process of an uninstalled
        // package is dropped, and the result keeps the process order.
        shadowOf(activityManager).setProcesses(listOf("com.example.camera:remote", "com.example.gone", application.packageName).map {
            RunningAppProcessInfo().apply { processName = it }
        })
        // single() fails unless the observable emits exactly one list.
        val running = AppPackageObservable.getRunningPackage(application).toBlocking().single()
        assertEquals(listOf("com.example.camera", application.packageName), running.map { it.packageName })
        assertEquals("Camera", running[0].applicationLabel)
    }

    @Test
    fun sortTypeResolvesOnlyItsOwnCodes() {
        assertEquals(SortType.BySizeDesc, SortType.resolve("by_size_desc"))
        assertNull(SortType.resolve("by_color"))
        assertNull(SortType.resolve(null))
    }

    @Test
    fun unitsChangeOnlyAboveEachPowerOf1024() {
        // At exactly a power of 1024 the smaller unit stays. So 1024 gives 1024.00Byte, while 1025
        // gives 1025/1024 ≈ 1.001, shown as 1.00KByte.
        assertEquals(listOf("1024.00Byte", "1.00KByte", "1024.00KByte", "1.00MByte", "1024.00MByte", "1.00GByte"),
                listOf(1024L, 1025L, 1L shl 20, (1L shl 20) + 1, 1L shl 30, (1L shl 30) + 1).map { UnitUtil.getUnitedInt(it) })
    }

    @Test
    fun viewModelReusesALoadedListButReloadsAfterAnError() {
        // The owner is held in RESUMED so that LiveData delivers every value to the observer.
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override fun getLifecycle(): Lifecycle = registry
        }
        owner.registry.currentState = Lifecycle.State.RESUMED
        val results = mutableListOf<LiveDataResult<List<AppPackage>>>()
        val viewModel = PackageListFragmentViewModel(application)
        viewModel.subscribeAppPackageList(owner, Observer { results.add(it) })
        fun fetch(): LiveDataResult<List<AppPackage>> {
            results.clear()
            viewModel.fetchAppPackageList()
            // Waits for a result other than LOADING, since a fetch can post LOADING first.
            AppHost.idleUntil { results.lastOrNull()?.status.let { it != null && it != Status.LOADING } }
            return results.last()
        }

        // An app with no APK path makes the query fail.
        shadowOf(application.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.broken"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.broken" }
        })
        assertEquals(Status.ERROR, fetch().status)
        shadowOf(application.packageManager).deletePackage("com.example.broken")
        // Once the broken package is gone, the same view model loads again, and results[0] shows
        // that this reload began with LOADING.
        assertEquals(Status.SUCCESS, fetch().status)
        assertEquals(Status.LOADING, results[0].status)

        // This app is installed after a successful load, so it stays out: the fetch yields a
        // single SUCCESS, and the cached list holds only the app's own package.
        install("com.example.camera", "Camera")
        val reused = fetch()
        assertEquals(listOf(Status.SUCCESS), results.map { it.status })
        assertEquals(listOf(application.packageName), reused.data!!.map { it.packageName })
    }
}
