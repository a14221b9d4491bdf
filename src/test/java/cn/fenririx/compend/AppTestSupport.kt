/*
 * Provides shared helpers for the Compose tests of MainActivity. They give one stub server per
 * run, the activity's view model, waiting that also runs the main looper, lookup of nodes by text
 * or content description, first-run setup, and a simulated restart. All waiting goes through
 * await, so node, clickText and agreeAndOpenShelf let coroutine work posted to the main thread
 * finish while they poll.
 */
package cn.fenririx.compend

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import cn.fenririx.compend.model.AppLanguage
import cn.fenririx.compend.stubs.StubServer
import org.robolectric.Shadows.shadowOf

/** One stub server for the whole run; the app reaches it through compend.apiBaseUrl. */
object TestServer {
    /**
     * Lazy, so the server starts on first touch and the property is set before any activity that
     * touches it first reads it.
     */
    val server: StubServer by lazy { StubServer().also { System.setProperty("compend.apiBaseUrl", it.start()) } }
}

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

/** The view model that MainActivity created (the provider hands back the existing instance). */
val AppRule.viewModel: MainViewModel
    get() = ViewModelProvider(activity, MainViewModel.factory(activity.applicationContext))[MainViewModel::class.java]

/**
 * Waits for [done], running the main looper's due tasks at each check: work that coroutines post to
 * Dispatchers.Main from other threads is not run by waitUntil alone.
 */
fun AppRule.await(timeoutMillis: Long = 10_000, done: () -> Boolean) =
    waitUntil(timeoutMillis) { shadowOf(Looper.getMainLooper()).idle(); done() }

/** The first node whose text or content description is [text], waiting for it to appear. */
fun AppRule.node(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000): SemanticsNodeInteraction {
    // Text matches are tried before content descriptions; null means neither kind has a node yet.
    val find = {
        listOf(onAllNodesWithText(text, substring), onAllNodesWithContentDescription(text, substring))
            .firstOrNull { it.fetchSemanticsNodes().isNotEmpty() }
    }
    await(timeoutMillis) { find() != null }
    // Returns the first node of whichever kind matched.
    return find()!![0]
}

fun AppRule.clickText(text: String, substring: Boolean = false) {
    node(text, substring).performClick()
    waitForIdle()
}

/** Agrees to the first-run terms and waits for the bookshelf of the new guest session. */
fun AppRule.agreeAndOpenShelf() {
    clickText("Agree and Continue")
    // The session arrives asynchronously after agreeing, so it is awaited before the shelf's
    // capture button is looked for.
    await { viewModel.uiState.value.session != null }
    node(CompendText.captureButton(AppLanguage.EN))
}

/** A new process: the view model goes with the activity, and a new one reads the same storage. */
fun AppRule.restartApp() {
    // Clearing the store first makes recreate build a new view model rather than keep the old one
    // across the configuration change.
    activity.viewModelStore.clear()
    (activityRule as ActivityScenarioRule<*>).scenario.recreate()
}
