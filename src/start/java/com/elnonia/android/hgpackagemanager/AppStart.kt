// The app's start. Android hosts the app; here Robolectric is that host. This does the host's
// part only, through the tests' AppHost: it installs a few apps on the stand-in device (each with
// an APK file and an icon), launches the manifest's MainApplication and MainActivity, waits until
// the list shows, prints the title and the rows, and saves a PNG of the screen as target/screen.png.
package com.elnonia.android.hgpackagemanager

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Native graphics mode lets root.draw below paint real pixels into the bitmap. The qualifiers fix
 * a 360 by 640 dp screen at xhdpi, twice the base density, so the screen is 720 by 1280 pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    /**
     * Package name, label and icon colour for each app the run installs.
     */
    private val apps = listOf(
            Triple("com.example.notes", "Notes", Color.rgb(255, 193, 7)),
            Triple("com.example.calculator", "Calculator", Color.rgb(33, 150, 243)),
            Triple("com.example.weather", "Weather", Color.rgb(76, 175, 80)),
            Triple("com.example.camera", "Camera", Color.rgb(156, 39, 176)))

    @Test
    fun start() {
        val day = 24L * 60 * 60 * 1000
        // Each app gets a larger APK and a later first install, but an earlier last update, than
        // the one before. For example, the third app (index 2) has 450,000 bytes, a first install
        // 60 days after the base time and a last update 14 days before its base.
        apps.forEachIndexed { index, (name, label, color) ->
            AppHost.install(name, label, size = (index + 1) * 150_000, color = color,
                    firstInstall = 1_600_000_000_000L + index * 30 * day,
                    lastUpdate = 1_700_000_000_000L - index * 7 * day)
        }

        val activity = AppHost.launch()
        // Waits for one more row than installed apps, because the app's own package is listed too.
        val rows = AppHost.rows(activity, apps.size + 1)
        val list = AppHost.list(activity)
        AppHost.idleUntil {
            (0 until list.childCount).all { AppHost.icon(list, it) != null }
        }
        AppHost.idle() // lets Picasso's fade-in finish
        println("Title: ${activity.title}")
        rows.forEach { println("  " + it.replace("|", "  (") + ")") }

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved as ${file.absolutePath}")
    }
}
