// The app's start. Android hosts the app; here Robolectric is that host. This does the host's
// part only: it installs a few apps on the stand-in device (each with an APK file and an icon),
// launches the manifest's MainApplication and MainActivity, waits until the list shows, prints
// the title and the rows, and saves a PNG of the screen as target/screen.png.
package com.elnonia.android.hgpackagemanager

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elnonia.android.hgpackagemanager.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    private val apps = listOf(
            Triple("com.example.notes", "Notes", Color.rgb(255, 193, 7)),
            Triple("com.example.calculator", "Calculator", Color.rgb(33, 150, 243)),
            Triple("com.example.weather", "Weather", Color.rgb(76, 175, 80)),
            Triple("com.example.camera", "Camera", Color.rgb(156, 39, 176)))

    @Test
    fun start() {
        val application = RuntimeEnvironment.getApplication()
        val packageManager = shadowOf(application.packageManager)
        val day = 24L * 60 * 60 * 1000
        fun icon(color: Int) = BitmapDrawable(application.resources,
                Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888).apply { eraseColor(color) })
        apps.forEachIndexed { index, (name, label, color) ->
            val apk = File.createTempFile(name, ".apk").apply {
                writeBytes(ByteArray((index + 1) * 150_000))
                deleteOnExit()
            }
            packageManager.installPackage(PackageInfo().apply {
                packageName = name
                versionName = "1.$index"
                firstInstallTime = 1_600_000_000_000L + index * 30 * day
                lastUpdateTime = 1_700_000_000_000L - index * 7 * day
                applicationInfo = ApplicationInfo().apply {
                    packageName = name
                    nonLocalizedLabel = label
                    sourceDir = apk.path
                    publicSourceDir = apk.path
                }
            })
            packageManager.setApplicationIcon(name, icon(color))
        }
        packageManager.setApplicationIcon(application.packageName, icon(Color.DKGRAY))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.task_list)
        for (i in 0 until 100) {
            if (i > 10 && list.childCount > apps.size) break
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }

        println("Title: ${activity.title}")
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            val label = row.findViewById<TextView>(R.id.application_label).text
            val info = row.findViewById<TextView>(R.id.optional_info).text
            println("  $label  ($info)")
        }

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved as ${file.absolutePath}")
    }
}
