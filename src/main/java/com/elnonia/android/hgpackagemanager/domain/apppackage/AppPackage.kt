/*
 * Holds one package's name, display label, APK size, and its install and last-update times.
 */
package com.elnonia.android.hgpackagemanager.domain.apppackage

data class AppPackage(
        val packageName: String,
        val applicationLabel: String,
        val apkSize: Long,
        val firstInstallTime: Long,
        val lastUpdateTime: Long
)
