/*
 * Tests the package list screen end to end. It covers what shows at start, label order that
 * ignores case, the loading overlay and the pull-to-refresh spinner, the sort sheet, every sort
 * order with the second line it picks, the fallback for an unknown sort code, the row menu's
 * intents, a row whose icon cannot load, and the icon loader's thread after a recreate.
 * installThree gives three apps whose orders by label, package name, size, first install and last
 * update all differ, so each sort order yields its own sequence.
 */
package com.elnonia.android.hgpackagemanager

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.elnonia.android.hgpackagemanager.AppHost.icon
import com.elnonia.android.hgpackagemanager.AppHost.idle
import com.elnonia.android.hgpackagemanager.AppHost.install
import com.elnonia.android.hgpackagemanager.AppHost.launch
import com.elnonia.android.hgpackagemanager.AppHost.list
import com.elnonia.android.hgpackagemanager.AppHost.rows
import com.elnonia.android.hgpackagemanager.AppHost.screen
import com.elnonia.android.hgpackagemanager.infrastructure.DateTimeUtil
import com.elnonia.android.hgpackagemanager.model.SortType
import com.elnonia.android.hgpackagemanager.ui.MainActivity
import com.elnonia.android.hgpackagemanager.ui.PackageListAdapter
import com.elnonia.android.hgpackagemanager.ui.PackageListFragment
import com.elnonia.android.hgpackagemanager.ui.SortTypeSettingBottomSheet
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler

@RunWith(RobolectricTestRunner::class)
class PackageListTest {
    /**
     * Every item of the sort sheet; checked returns, in this order, those whose check mark is
     * visible.
     */
    private val sortItems = listOf(R.id.bottom_sheet_sort_item_by_name,
            R.id.bottom_sheet_sort_item_by_package_name_asc, R.id.bottom_sheet_sort_item_by_package_name_desc,
            R.id.bottom_sheet_sort_item_by_size_asc, R.id.bottom_sheet_sort_item_by_size_desc,
            R.id.bottom_sheet_sort_item_by_first_install_time_asc, R.id.bottom_sheet_sort_item_by_first_install_time_desc,
            R.id.bottom_sheet_sort_item_by_last_update_time_asc, R.id.bottom_sheet_sort_item_by_last_update_time_desc)

    private fun installThree() {
        // Sizes are 3000/1000/2000, first installs 1000/3000/2000 and last updates 9000/8000/7000
        // ms. The package prefixes a, b, c run against the label order.
        install("com.b.alpha", "Alpha", size = 3000, firstInstall = 1_000L, lastUpdate = 9_000L)
        install("com.c.bravo", "Bravo", size = 1000, firstInstall = 3_000L, lastUpdate = 8_000L)
        install("com.a.charlie", "Charlie", size = 2000, firstInstall = 2_000L, lastUpdate = 7_000L)
    }

    private fun sheet(activity: MainActivity): Dialog {
        shadowOf(activity).clickMenuItem(R.id.menu_sort_package)
        idle()
        // The sheet is shown as a fragment under the tag bottom_sheet.
        return (activity.supportFragmentManager.findFragmentByTag("bottom_sheet") as SortTypeSettingBottomSheet).dialog!!
    }

    private fun checked(sheet: Dialog) = sortItems.filter {
        sheet.findViewById<View>(it).findViewById<View>(R.id.view_bottom_sheet_item_check).visibility == View.VISIBLE
    }

    @Test
    fun startShowsToolbarDrawerToggleAdBannerAndAllApplications() {
        val activity = launch()
        assertEquals("All applications", activity.findViewById<Toolbar>(R.id.tool_bar).title)
        assertTrue(activity.findViewById<Toolbar>(R.id.tool_bar).navigationIcon is DrawerArrowDrawable)
        assertTrue(activity.findViewById<android.view.ViewGroup>(R.id.ad_container).getChildAt(0) is AdView)
        assertTrue(screen(activity) is PackageListFragment)
        // With nothing installed, only the app's own row shows, with its package name as the
        // second line.
        assertEquals(listOf("HG Package Manager|com.elnonia.android.hgpackagemanager"), rows(activity, 1))
    }

    @Test
    fun listShowsAppsInDisplayNameOrderWithOverlayFirstAndSpinnerOnPull() {
        install("com.example.weather", "Weather")
        // The lower-case label checks that the order ignores case: notes lands between HG Package
        // Manager and Weather, where a case-sensitive order would put it last.
        install("com.example.notes", "notes")
        val io = TestScheduler()
        // Every IO-scheduler task waits on this TestScheduler until triggerActions, so the loading
        // state can be seen. The reset in finally restores the normal schedulers for other tests.
        RxJavaHooks.setOnIOScheduler { io }
        try {
            val activity = launch()
            val overlay = activity.findViewById<View>(R.id.progress_bar)
            assertEquals(View.VISIBLE, overlay.visibility)
            io.triggerActions()
            assertEquals(listOf("HG Package Manager|com.elnonia.android.hgpackagemanager",
                    "notes|com.example.notes", "Weather|com.example.weather"), rows(activity, 3))
            AppHost.idleUntil { icon(list(activity), 1) != null }
            // The overlay must be gone by the time a row's icon has loaded.
            assertEquals(View.GONE, overlay.visibility)

            install("com.example.camera", "Camera")
            val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
            // Calls the refresh listener that the swipe layout holds, as a pull gesture would.
            ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
            idle()
            // A refresh shows the spinner, not the overlay, while the held load waits.
            assertTrue(swipe.isRefreshing)
            assertEquals(View.GONE, overlay.visibility)
            io.triggerActions()
            // Camera now sorts first among four rows, and the spinner stops once the new list
            // arrives.
            assertEquals("Camera|com.example.camera", rows(activity, 4)[0])
            assertFalse(swipe.isRefreshing)
        } finally {
            RxJavaHooks.reset()
        }
    }

    @Test
    fun sortSheetChecksCurrentOrderAndReordersRows() {
        installThree()
        val activity = launch()
        rows(activity, 4)
        val sheet = sheet(activity)
        assertEquals(listOf(R.id.bottom_sheet_sort_item_by_name), checked(sheet))
        sheet.findViewById<View>(R.id.bottom_sheet_sort_item_by_size_desc).performClick()
        val shown = rows(activity, 4)
        // Size order shows sizes: 3000/1024 ≈ 2.93 KByte and 2000/1024 ≈ 1.95 KByte, while 1000
        // stays under 1024 and shows in bytes. The app's own row is left out.
        assertEquals(listOf("Alpha|2.93KByte", "Charlie|1.95KByte", "Bravo|1000.00Byte"), shown.filter { !it.startsWith("HG") })
        val adapter = list(activity).adapter as PackageListAdapter
        // Each row's section name equals the second line it shows.
        assertEquals(shown.map { it.substringAfter("|") }, (0 until 4).map { adapter.getSectionName(it) })
        // Reopening the sheet checks the order just chosen.
        assertEquals(listOf(R.id.bottom_sheet_sort_item_by_size_desc), checked(sheet(activity)))
    }

    @Test
    fun eachSortOrderOrdersRowsAndPicksTheirSecondLine() {
        installThree()
        val activity = launch()
        rows(activity, 4)
        val fragment = screen(activity) as PackageListFragment
        // Builds the expected times with the app's own DateTimeUtil, so they match its format and
        // time zone.
        fun time(prefix: String, millis: Long) = prefix + DateTimeUtil.createDateTimeString(millis)
        // Traced for ByLastUpdateTimeAsc: updates at 7000, 8000 and 9000 give Charlie Bravo Alpha,
        // and the first row shows "Updated " with Charlie's 7000.
        val expected = listOf(
                Triple(SortType.ByLabel, "Alpha Bravo Charlie", "com.b.alpha"),
                Triple(SortType.ByPackageNameAsc, "Charlie Alpha Bravo", "com.a.charlie"),
                Triple(SortType.ByPackageNameDesc, "Bravo Alpha Charlie", "com.c.bravo"),
                Triple(SortType.BySizeAsc, "Bravo Charlie Alpha", "1000.00Byte"),
                Triple(SortType.BySizeDesc, "Alpha Charlie Bravo", "2.93KByte"),
                Triple(SortType.ByFirstInstallTimeAsc, "Alpha Charlie Bravo", time("Installed ", 1_000L)),
                Triple(SortType.ByFirstInstallTimeDesc, "Bravo Charlie Alpha", time("Installed ", 3_000L)),
                Triple(SortType.ByLastUpdateTimeAsc, "Charlie Bravo Alpha", time("Updated ", 7_000L)),
                Triple(SortType.ByLastUpdateTimeDesc, "Alpha Bravo Charlie", time("Updated ", 9_000L)))
        for ((sortType, order, secondLine) in expected) {
            // Calls the fragment's sort callback directly instead of going through the sheet.
            fragment.onSortTypeSelected(sortType)
            idle()
            val shown = rows(activity, 4).map { it.split("|") }.filter { it[0] != "HG Package Manager" }
            // Compares the app labels in order plus the first app row's second line, with the sort
            // type's name as the message.
            assertEquals(sortType.name, "$order|$secondLine", shown.joinToString(" ") { it[0] } + "|" + shown[0][1])
        }
    }

    @Test
    fun sortSheetFallsBackToDefaultForAnUnknownCode() {
        val activity = launch()
        val sheet = SortTypeSettingBottomSheet().apply {
            // by_color is no known code: SortType.resolve gives null for it, as DomainTest shows,
            // and the sheet checks the by-name item.
            arguments = Bundle().apply { putString(SortTypeSettingBottomSheet.KEY_SELECTED_SORT_TYPE, "by_color") }
        }
        sheet.show(activity.supportFragmentManager, "bottom_sheet")
        idle()
        assertEquals(listOf(R.id.bottom_sheet_sort_item_by_name), checked(sheet.dialog!!))
    }

    @Test
    fun rowMenuStartsManageUninstallStoreAndShare() {
        install("com.example.notes", "Notes")
        val activity = launch()
        rows(activity, 2)
        val row = list(activity).getChildAt(1)
        val started = listOf(R.id.action_manage, R.id.action_uninstall, R.id.action_open_store, R.id.action_share_play_store_link).map {
            // The row's popup is opened again for each item tapped.
            row.findViewById<View>(R.id.task_item_menu_button).performClick()
            AppHost.clickPopupItem(it)
            shadowOf(activity).nextStartedActivity
        }
        AppHost.assertPackageActions(started, "com.example.notes", "Notes")
    }

    @Test
    fun appWhoseIconCannotBeLoadedStillShowsItsRow() {
        // No icon is set for this package, so its row shows but its icon stays null.
        install("com.example.blank", "Blank", icon = false)
        val activity = launch()
        assertEquals("Blank|com.example.blank", rows(activity, 2)[0])
        // Waits for the own row's icon, so that the blank row's icon has had the same time to
        // load.
        AppHost.idleUntil { icon(list(activity), 1) != null }
        assertNull(icon(list(activity), 0))
    }

    @Test
    fun recreatedScreenStopsTheIconLoaderOfTheOldOne() {
        // Counts the live threads named as Picasso's dispatcher.
        fun loaders() = Thread.getAllStackTraces().keys.count { it.name == "Picasso-Dispatcher" && it.isAlive }
        val screen = AppHost.start()
        rows(screen.get(), 1)
        val before = loaders()
        screen.recreate()
        // The count must fall back to its earlier level, meaning the old screen's dispatcher
        // ended, and the new screen must still load icons.
        AppHost.idleUntil { loaders() <= before }
        AppHost.idleUntil { icon(list(screen.get()), 0) != null }
    }
}
