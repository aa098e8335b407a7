package com.bradavio.drmx.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.bradavio.drmx.samples.phone.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's host: runs the phone sample's MainActivity under Robolectric against the
 * stand-in backend (StubBackend on localhost), lets it run for drmx.sample.seconds (default 5) of
 * looper time, prints the status line and the playlist, and writes a PNG screenshot of the
 * activity to drmx.sample.screenshot (default target/sample.png). drmx.sample.qualifiers (for example
 * w960dp-h540dp-land-television) starts it on that device instead. The README's start command runs
 * it as a test (`mvn -B -q test -Dtest=SampleHost`); its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class SampleHost {
    @Test
    fun start() {
        StubDevice.install()
        StubBackend.start().use { backend ->
            System.getProperty("drmx.sample.qualifiers")?.let(RuntimeEnvironment::setQualifiers)
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val activity = controller.get()
            // Background work (sign-in, posters) answers on the main looper, so real time passes too.
            repeat(System.getProperty("drmx.sample.seconds", "5").toInt() * 10) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            println("Sample backend: ${backend.root}")
            println("Status: ${activity.status.text}")
            println("Playlist:")
            activity.player.items.forEachIndexed { index, item ->
                val selected = if (item.contentId == activity.player.selectedItem?.contentId) ">" else " "
                println("$selected ${index + 1}. ${item.title} (${item.contentId}) · ${activity.player.offline?.state(item.contentId)}")
            }
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File(System.getProperty("drmx.sample.screenshot", "target/sample.png")).absoluteFile
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: $file")
            controller.pause().stop().destroy()
        }
    }
}
