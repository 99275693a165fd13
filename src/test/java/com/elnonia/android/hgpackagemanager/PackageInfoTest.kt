/*
 * Tests the details screen that a list row opens. It covers the toolbar title and icon, the
 * header, the label-to-content rows, the intents from the toolbar and row menus, the flag names,
 * and the empty screen for a removed app. The class's tall h4000dp screen lets every detail row be
 * laid out as a RecyclerView child, which detailRows needs because it reads only laid-out
 * children.
 */
package com.elnonia.android.hgpackagemanager

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.elnonia.android.hgpackagemanager.AppHost.idle
import com.elnonia.android.hgpackagemanager.AppHost.install
import com.elnonia.android.hgpackagemanager.AppHost.launch
import com.elnonia.android.hgpackagemanager.AppHost.list
import com.elnonia.android.hgpackagemanager.AppHost.rows
import com.elnonia.android.hgpackagemanager.AppHost.screen
import com.elnonia.android.hgpackagemanager.AppHost.text
import com.elnonia.android.hgpackagemanager.ui.MainActivity
import com.elnonia.android.hgpackagemanager.ui.PackageListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h4000dp")
class PackageInfoTest {
    /**
     * Multi-line values end every line, the last one included, with this separator.
     */
    private val separator = System.lineSeparator()

    /** Opens the details of the first installed app (the row above the app's own). */
    private fun openDetails(activity: MainActivity): RecyclerView {
        list(activity).getChildAt(0).performClick()
        idle()
        return activity.findViewById(R.id.package_info_list)
    }

    /**
     * Maps each row's label to its content; a repeated label would keep only its last row.
     */
    private fun detailRows(details: RecyclerView) = (0 until details.childCount).associate {
        val row = details.getChildAt(it)
        text(row, R.id.label) to text(row, R.id.content)
    }

    @Test
    fun rowTapOpensDetailsAndUpOrBackReturns() {
        // Two permissions give two lines in the Requested permissions row.
        install("com.example.camera", "Camera", size = 2048, permissions = arrayOf("android.permission.CAMERA", "android.permission.INTERNET"))
        val activity = launch()
        rows(activity, 2)
        val rows = detailRows(openDetails(activity))
        val toolbar = activity.findViewById<Toolbar>(R.id.tool_bar)
        assertEquals("com.example.camera", toolbar.title)
        // The drawer toggle's arrow icon is not used while the details screen shows.
        assertFalse(toolbar.navigationIcon is DrawerArrowDrawable)
        val header = activity.findViewById<View>(R.id.header_container)
        assertEquals("Camera", text(header, R.id.application_label))
        assertEquals("Camera 1.0", text(header, R.id.version))
        assertEquals("com.example.camera", rows["Package name"])
        // 2048 bytes / 1024 = 2.00, shown in KByte.
        assertEquals("2.00KByte", rows["APK Size"])
        assertEquals("android.permission.CAMERA${separator}android.permission.INTERNET$separator", rows["Requested permissions"])

        // Up leads back to the list and its title.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        idle()
        assertEquals("All applications", toolbar.title)
        assertTrue(screen(activity) is PackageListFragment)
        openDetails(activity)
        // Back also returns to the list, and the drawer toggle's icon comes back.
        activity.onBackPressed()
        idle()
        assertEquals("All applications", toolbar.title)
        assertTrue(toolbar.navigationIcon is DrawerArrowDrawable)
    }

    @Test
    fun toolbarMenuStartsManageUninstallStoreAndShare() {
        install("com.example.camera", "Camera")
        val activity = launch()
        rows(activity, 2)
        openDetails(activity)
        val started = listOf(R.id.action_manage, R.id.action_uninstall, R.id.action_open_store, R.id.action_share_play_store_link).map {
            // clickMenuItem returns true when the item was handled. nextStartedActivity takes the
            // oldest intent not yet read, so the list keeps the tap order.
            assertTrue(shadowOf(activity).clickMenuItem(it))
            shadowOf(activity).nextStartedActivity
        }
        AppHost.assertPackageActions(started, "com.example.camera", "Camera")
    }

    @Test
    fun rowMenuSharesThatRow() {
        install("com.example.camera", "Camera")
        val activity = launch()
        rows(activity, 2)
        val details = openDetails(activity)
        // Row 0 is the Package name row, whose menu offers Share.
        details.getChildAt(0).findViewById<View>(R.id.package_info_menu_button).performClick()
        AppHost.clickPopupItem(R.id.action_share)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Package name", share.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("com.example.camera", share.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("text/plain", share.type)
    }

    @Test
    fun detailsNameTheSetFlagsAndShowNoPermissionsAsEmpty() {
        install("com.example.camera", "Camera", flags = ApplicationInfo.FLAG_UPDATED_SYSTEM_APP or
                ApplicationInfo.FLAG_HAS_CODE or ApplicationInfo.FLAG_DEBUGGABLE)
        val activity = launch()
        rows(activity, 2)
        val rows = detailRows(openDetails(activity))
        // The set flags are named in alphabetical order, one per line; INSTALLED is listed even
        // though install did not pass it.
        assertEquals("DEBUGGABLE${separator}HAS_CODE${separator}INSTALLED${separator}UPDATED_SYSTEM_APP$separator", rows["Flags"])
        // No requested permissions gives an empty value, not a missing row.
        assertEquals("", rows["Requested permissions"])
    }

    @Test
    fun detailsOfAnAppRemovedAfterTheListShowedStayEmpty() {
        install("com.example.camera", "Camera")
        val activity = launch()
        rows(activity, 2)
        // The package is removed after the list showed, so its row still opens a details screen
        // for a package the manager no longer has.
        shadowOf(activity.packageManager).removePackage("com.example.camera")
        val details = openDetails(activity)
        assertTrue(activity.findViewById<Toolbar>(R.id.tool_bar).title.isNullOrEmpty())
        assertEquals(0, activity.findViewById<ViewGroup>(R.id.header_container).childCount)
        assertNull(details.adapter)
    }
}
