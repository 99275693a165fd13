/*
 * Implemented by a host activity so that fragments can drive its drawer.
 */
package com.elnonia.android.hgpackagemanager.ui

interface FragmentEventListener {
    fun onDrawerOpenButtonPressed()
    fun onBackNavigationButtonPressed()
    fun onDrawerIndicatorChanged(isHamburger: Boolean)
}
