/*
 * Returns the byte size of an app's public APK file, or 0 when that file cannot be read.
 */
package com.elnonia.android.hgpackagemanager.infrastructure

import android.content.pm.ApplicationInfo

import java.io.File

class ApplicationInfoUtil {
    companion object {
        fun getApkSize(applicationInfo: ApplicationInfo): Long {
            return File(applicationInfo.publicSourceDir).length()
        }
    }
}
