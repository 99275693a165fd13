/*
 * Builds AppPackage lists from the system PackageManager: one from running processes, and one from
 * all installed packages ordered by display label. Both routes end in convertToAppPackage, which
 * reads the label, APK size and install times from a PackageInfo. Each call queries the system
 * afresh and keeps no state between calls.
 */
package com.elnonia.android.hgpackagemanager.domain.apppackage

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.elnonia.android.hgpackagemanager.infrastructure.ApplicationInfoUtil
import java.util.ArrayList
import java.util.Collections

class AppPackageRepository {

    fun getRunningPackageList(context: Context) : List<AppPackage> {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val packageManager = context.packageManager
        val list = ArrayList<AppPackage>()
        val processInfoList = activityManager.runningAppProcesses
        // Adds one entry per process, so a package running in several processes appears once for
        // each. Processes whose package cannot be found are logged and skipped, and any other
        // exception propagates to the caller.
        for (info in processInfoList) {
            try {
                val processName = info.processName
                // Strip a ":suffix" process name down to its package name
                val packageInfo = packageManager.getPackageInfo(processName.split(":")[0], 0)
                list.add(convertToAppPackage(packageInfo, packageManager))
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }
        return list
    }

    fun getInstalledPackageList(context: Context) : List<AppPackage> {
        val list = ArrayList<AppPackage>()
        val packageManager = context.packageManager
        val packageInfoList = packageManager.getInstalledPackages(PackageManager.GET_META_DATA)
        val applicationInfoList = ArrayList<ApplicationInfo>()
        packageInfoList.forEach {
            applicationInfoList.add(it.applicationInfo)
        }
        // Sort by display name, then map each entry back to its PackageInfo
        Collections.sort(applicationInfoList, ApplicationInfo.DisplayNameComparator(packageManager))
        val sortedApplicationInfoList = ArrayList<PackageInfo?>()
        applicationInfoList.forEach { app ->
            var pkg: PackageInfo? = null
            // Scans the whole package list for each entry; when a name repeats, the last match is
            // kept.
            packageInfoList.forEach { pg ->
                if (app.packageName == pg.packageName) {
                    pkg = pg
                }
            }
            sortedApplicationInfoList.add(pkg)
        }
        // Drops any entry left without a match, then converts the rest in label order.
        sortedApplicationInfoList.filterNotNull().forEach { pkg ->
            list.add(convertToAppPackage(pkg, packageManager))
        }
        return list
    }

    /**
     * The label comes from loadLabel, so it is the display name rather than the package name; both
     * times are copied unchanged from PackageInfo as epoch milliseconds.
     */
    private fun convertToAppPackage(packageInfo: PackageInfo, packageManager: PackageManager): AppPackage {
        val packageName = packageInfo.applicationInfo.packageName
        val applicationLabel = packageInfo.applicationInfo.loadLabel(packageManager).toString()
        val apkSize = ApplicationInfoUtil.getApkSize(packageInfo.applicationInfo)
        val firstInstallTime = packageInfo.firstInstallTime
        val lastUpdateTime = packageInfo.lastUpdateTime
        return AppPackage(
                packageName = packageName,
                applicationLabel = applicationLabel,
                apkSize = apkSize,
                firstInstallTime = firstInstallTime,
                lastUpdateTime = lastUpdateTime
        )
    }
}
