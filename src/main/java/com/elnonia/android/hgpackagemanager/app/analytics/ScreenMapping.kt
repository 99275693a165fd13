/*
 * Holds three fixed screen-name strings as shared constants on the companion object.
 */
package com.elnonia.android.hgpackagemanager.app.analytics

class ScreenMapping {
    companion object {
        val LICENSE = "License"
        val PACKAGE_INFO = "PackageInfo"
        val PACKAGE_LIST = "PackageList"
    }
}
