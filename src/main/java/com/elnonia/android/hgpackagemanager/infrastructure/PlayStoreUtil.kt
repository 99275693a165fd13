/*
 * Builds store links for a package: a view intent that uses a market-scheme URI for a store app,
 * and a web URI for the same details page.
 */
package com.elnonia.android.hgpackagemanager.infrastructure

import android.content.Intent
import android.net.Uri

object PlayStoreUtil {
    fun createMarketIntent(packageName: String): Intent {
        return Intent(Intent.ACTION_VIEW, createMarketIntentUri(packageName))
    }

    fun createMarketWebUri(packageName: String): Uri {
        return Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)
    }

    private fun createMarketIntentUri(packageName: String): Uri {
        return Uri.parse("market://details?id=" + packageName)
    }
}
