package cn.fenririx.compend.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import cn.fenririx.compend.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (the host's part): starts StubServer, points the app at it through compend.apiBaseUrl,
 * launches MainActivity under Robolectric, lets it come up and saves its first screen as
 * target/start-screen.png. Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w360dp-h780dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = StubServer()
        System.setProperty("compend.apiBaseUrl", server.start())
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Network calls run on real IO threads; the main looper runs on the paused clock.
            repeat(40) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/start-screen.png").absoluteFile
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Start screen saved to ${file.path}")
        } finally {
            server.stop()
        }
    }
}
