/*
 * Test helpers that stand in for the device. Apps go into Robolectric's shadow package manager,
 * each with a temporary APK file and a one-colour icon. MainActivity is started through its
 * controller, and the main looper is then advanced in timed steps until the screen shows what a
 * test waits for. Reading helpers take labels and second lines from the RecyclerView's laid-out
 * children, and popup items are tapped by searching the newest window for its ListView. Tests
 * install their apps before launching, because the list shown at start is built from the packages
 * present then.
 */
package com.elnonia.android.hgpackagemanager

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.view.menu.MenuItemImpl
import androidx.recyclerview.widget.RecyclerView
import com.elnonia.android.hgpackagemanager.ui.MainActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/** Does the host's part for the tests: installs apps, starts the app and idles its looper. */
object AppHost {
    val application get() = RuntimeEnvironment.getApplication()

    fun install(name: String, label: String, size: Int = 0, firstInstall: Long = 0, lastUpdate: Long = 0,
                flags: Int = 0, permissions: Array<String>? = null, icon: Boolean = true, color: Int = Color.BLUE) {
        // The APK holds size zero bytes, so the app reports exactly that size: 2048 shows as
        // 2.00KByte in PackageInfoTest.
        val apk = File.createTempFile(name, ".apk").apply { writeBytes(ByteArray(size)); deleteOnExit() }
        shadowOf(application.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            versionName = "$label 1.0"
            firstInstallTime = firstInstall
            lastUpdateTime = lastUpdate
            requestedPermissions = permissions
            applicationInfo = ApplicationInfo().apply {
                packageName = name
                nonLocalizedLabel = label
                // DomainTest shows that a package without this path makes the list query fail.
                publicSourceDir = apk.path
                this.flags = flags
            }
        })
        if (icon) setIcon(name, color)
    }

    fun setIcon(name: String, color: Int = Color.BLUE) {
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        shadowOf(application.packageManager).setApplicationIcon(name, BitmapDrawable(application.resources, bitmap))
    }

    fun launch(): MainActivity = start().get()

    /** Starts the app and keeps its controller, for steps such as recreating the screen. */
    fun start(): ActivityController<MainActivity> {
        // The app's own package gets an icon too, so its row's icon loads like the others, and a
        // wait for all icons can end.
        setIcon(application.packageName)
        // setup() runs create, start, postCreate, resume and visible, so the activity is on screen
        // when this returns.
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun idleUntil(condition: () -> Boolean) {
        // Allows up to 200 steps of 50 ms of looper time, 10 s in all. The condition is checked
        // only after each step, and the real 10 ms sleep gives background threads such as the icon
        // loader time to post their results.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("the screen did not show what was awaited")
    }

    /**
     * Runs the main-looper tasks that fall due within the next 500 ms of looper time.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    fun list(activity: MainActivity): RecyclerView = activity.findViewById(R.id.task_list)

    /** The icon that the list's row at this position shows, null until it is loaded. */
    fun icon(list: RecyclerView, position: Int): Drawable? =
            list.getChildAt(position).findViewById<ImageView>(R.id.application_icon).drawable

    fun screen(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.main_container)

    /** The rows the list shows, as "label|second line". */
    fun rows(activity: MainActivity, count: Int): List<String> {
        val list = list(activity)
        // Fails with AssertionError unless exactly count rows get laid out, so callers pass the
        // installed apps plus the app's own row.
        idleUntil { list.childCount == count }
        return (0 until list.childCount).map {
            val row = list.getChildAt(it)
            text(row, R.id.application_label) + "|" + text(row, R.id.optional_info)
        }
    }

    fun text(view: View, id: Int): String = view.findViewById<TextView>(id).text.toString()

    /** Checks the intents that Manage, Uninstall, Open in store and Share store link started, in that order. */
    fun assertPackageActions(started: List<Intent>, packageName: String, label: String) {
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started[0].action)
        assertEquals(Uri.parse("package:$packageName"), started[0].data)
        assertEquals(Intent.ACTION_DELETE, started[1].action)
        assertEquals(Uri.parse("package:$packageName"), started[1].data)
        assertEquals(Intent.ACTION_VIEW, started[2].action)
        assertEquals(Uri.parse("market://details?id=$packageName"), started[2].data)
        assertEquals(Intent.ACTION_CHOOSER, started[3].action)
        val share = started[3].getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("http://play.google.com/store/apps/details?id=$packageName", share.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(label, share.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    /** Taps the item with the given id in the popup menu that is showing. */
    fun clickPopupItem(id: Int) {
        // mViews lists the root views of all attached windows; the popup's window was added last.
        val views = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")
        val listView = findListView(views.last())!!
        // Throws if no item has this id.
        val position = (0 until listView.adapter.count).first { (listView.adapter.getItem(it) as MenuItemImpl).itemId == id }
        listView.performItemClick(null, position, 0)
        idle()
    }

    /**
     * Depth-first search that returns the first ListView under view.
     */
    private fun findListView(view: View): ListView? = when (view) {
        is ListView -> view
        is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findListView(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }
}
