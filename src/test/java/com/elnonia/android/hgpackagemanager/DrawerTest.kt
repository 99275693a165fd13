/*
 * Tests the navigation drawer: the toolbar toggle opens it, Back closes it without finishing the
 * activity, and its items show the license screen, the version dialog or the package list. Every
 * step idles the main looper before the screen is read. The last test reads the screen views that
 * the Tracker stub logs as the user moves between screens.
 */
package com.elnonia.android.hgpackagemanager

import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.elnonia.android.hgpackagemanager.AppHost.idle
import com.elnonia.android.hgpackagemanager.AppHost.install
import com.elnonia.android.hgpackagemanager.AppHost.launch
import com.elnonia.android.hgpackagemanager.AppHost.list
import com.elnonia.android.hgpackagemanager.AppHost.rows
import com.elnonia.android.hgpackagemanager.AppHost.screen
import com.elnonia.android.hgpackagemanager.ui.LicenseFragment
import com.elnonia.android.hgpackagemanager.ui.MainActivity
import com.elnonia.android.hgpackagemanager.ui.PackageListFragment
import com.elnonia.android.hgpackagemanager.ui.VersionInfoFragment
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    private fun select(activity: MainActivity, id: Int) {
        // Runs the item's action as a tap on the drawer entry would, through the NavigationView's
        // menu.
        activity.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(id, 0)
        idle()
    }

    /** Lets the drawer's slide settle, as the frames drawn on a device would. */
    private fun settle(drawer: DrawerLayout) {
        idle()
        // computeScroll moves the drawer on by its pending slide, which a device does on each
        // frame.
        drawer.computeScroll()
        idle()
    }


    @Test
    fun toggleOpensDrawerBackClosesItAndItemsLeadToTheirScreens() {
        val activity = launch()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        // android.R.id.home is the toolbar's navigation button, here the drawer toggle.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        settle(drawer)
        assertTrue(drawer.isDrawerOpen(Gravity.START))
        activity.onBackPressed()
        settle(drawer)
        assertFalse(drawer.isDrawerOpen(Gravity.START))
        // Back only closed the drawer; the activity keeps running.
        assertFalse(activity.isFinishing)

        select(activity, R.id.menu_open_source_lincense)
        assertTrue(screen(activity) is LicenseFragment)
        select(activity, R.id.menu_version_info)
        // The version screen is a dialog fragment found by its tag, not the main container's
        // content.
        assertTrue(activity.supportFragmentManager.findFragmentByTag("versionInfo") is VersionInfoFragment)
        select(activity, R.id.menu_all_applications)
        assertTrue(screen(activity) is PackageListFragment)
    }

    @Test
    fun licenseScreenShowsTheLicenseText() {
        val activity = launch()
        select(activity, R.id.menu_open_source_lincense)
        assertEquals("Open source license", activity.findViewById<Toolbar>(R.id.tool_bar).title)
        // The license text is the first child of the fragment's root view.
        val text = (screen(activity)!!.view!! as android.view.ViewGroup).getChildAt(0) as TextView
        assertTrue(text.text.contains("Apache License, Version 2.0"))
    }

    @Test
    fun versionDialogShowsTheAppVersion() {
        val activity = launch()
        select(activity, R.id.menu_version_info)
        val dialog = (activity.supportFragmentManager.findFragmentByTag("versionInfo") as VersionInfoFragment).dialog!!
        assertTrue(dialog.isShowing)
        assertEquals("Version 1.0.0", dialog.findViewById<TextView>(R.id.appversion_textview).text)
    }

    @Test
    fun eachScreenSendsAScreenViewWhenItResumes() {
        install("com.example.camera", "Camera")
        val activity = launch()
        rows(activity, 2)
        // Child 0 is Camera's row, because "Camera" sorts above the app's own label.
        list(activity).getChildAt(0).performClick()
        idle()
        activity.onBackPressed()
        idle()
        select(activity, R.id.menu_open_source_lincense)
        // The Tracker stub logs each screen view, so returning from the details screen logs
        // PackageList a second time.
        assertEquals(listOf("screenview: PackageList", "screenview: PackageInfo", "screenview: PackageList", "screenview: License"),
                ShadowLog.getLogsForTag("Tracker").map { it.msg })
    }
}
