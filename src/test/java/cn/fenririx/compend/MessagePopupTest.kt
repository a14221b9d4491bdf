/*
 * Checks, with Robolectric, that an error and a status message from the view model each appear as
 * text on screen. Pressing the first clickable Done control must remove the text and leave both
 * message fields of the UI state null. The same error raised a second time must appear again
 * rather than be treated as already seen.
 */
package cn.fenririx.compend

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import cn.fenririx.compend.model.AppLanguage
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessagePopupTest {
    /**
     * Reading TestServer.server here runs its initialisation before the activity rule below is
     * created, because init blocks and property initialisers run in declaration order.
     */
    init { TestServer.server }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun showsThenDismisses(message: String) {
        rule.node(message)
        rule.onAllNodes(hasText(CompendText.commonDone(AppLanguage.EN)) and hasClickAction()).onFirst().performClick()
        rule.waitForIdle()
        assertTrue(rule.onAllNodes(hasText(message)).fetchSemanticsNodes().isEmpty())
        // The elvis chain is null only when both errorMessage and statusMessage are null, so this
        // one assertion covers both fields.
        with(rule.viewModel.uiState.value) { assertNull(errorMessage ?: statusMessage) }
    }

    @Test
    fun errorAndStatusShowInThePopupAndDismiss() {
        rule.agreeAndOpenShelf()
        val viewModel = rule.viewModel
        // A name of only spaces is refused, and the refusal leaves an error message in the UI
        // state, which the next line reads.
        viewModel.saveBook(null, "  ", null, false, emptyList())
        val error = viewModel.uiState.value.errorMessage!!
        showsThenDismisses(error)
        viewModel.pushStatus(CompendText.accountCodeResent(AppLanguage.EN))
        showsThenDismisses(CompendText.accountCodeResent(AppLanguage.EN))
        // The same error once more shows again.
        viewModel.saveBook(null, "", null, false, emptyList())
        showsThenDismisses(error)
    }
}
