/*
 * Builds implicit intents for a given package. One asks the system to uninstall that app and the
 * other opens its settings details screen; both use a package-scheme URI.
 */
package com.elnonia.android.hgpackagemanager.infrastructure

import android.content.Intent
import android.net.Uri
import android.provider.Settings

object IntentUtil {
    fun createUninstallIntent(packageName: String): Intent {
        val packageUri = Uri.fromParts("package", packageName, null)
        return Intent(Intent.ACTION_DELETE, packageUri)
    }

    fun createAppManageIntent(packageName: String): Intent {
        val packageUri = Uri.fromParts("package", packageName, null)
        return Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)
    }
}
