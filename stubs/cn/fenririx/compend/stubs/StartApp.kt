package cn.fenririx.compend.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import cn.fenririx.compend.CompendText
import cn.fenririx.compend.MainActivity
import cn.fenririx.compend.model.AppLanguage
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (the host's part): starts StubServer, points the app at it through compend.apiBaseUrl,
 * launches MainActivity under Robolectric, waits for its first screen and saves it as
 * target/start-screen.png. Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w360dp-h780dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    // Runs before the rule launches the activity, which reads compend.apiBaseUrl.
    init { System.setProperty("compend.apiBaseUrl", server.start()) }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val title = CompendText.firstRunLegalTitle(AppLanguage.EN)
        rule.waitUntil(10_000) { rule.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start-screen.png").absoluteFile
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Start screen saved to ${file.path}")
    }

    companion object {
        // Left running, like the tests' TestServer: the app's base URL is read once per run.
        val server = StubServer()
    }
}
