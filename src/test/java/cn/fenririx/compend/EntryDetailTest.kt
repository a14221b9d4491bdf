/*
 * Checks the entry detail screen: each card's index label and text, next and previous navigation,
 * drag navigation past a threshold, and generation of content that is missing in the current
 * language. seed builds the Garden book through the view model, creates one entry per name, and
 * opens the book. open advances the main clock so that fading grid cells exist before they are
 * clicked. dragDetail sends vertical drags from the screen centre. The tests read index labels
 * such as "2/3", the view model's entries and the stub's balances.
 */
package cn.fenririx.compend

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import cn.fenririx.compend.model.AppLanguage
import cn.fenririx.compend.model.BookExtraAttributeDefinition
import cn.fenririx.compend.model.CardTemplate
import cn.fenririx.compend.model.EntryExtraAttributeValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EntryDetailTest {
    init { TestServer.server }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val en = AppLanguage.EN

    /** Book "Garden" (attribute "Habitat") with one entry per name; [zhOnly] names get no English text. */
    private fun seed(vararg names: String, zhOnly: Set<String> = emptySet()): String {
        rule.agreeAndOpenShelf()
        val vm = rule.viewModel
        var bookId = ""
        rule.runOnUiThread {
            bookId = vm.saveBook(null, "Garden", null, false, listOf(BookExtraAttributeDefinition(name = "Habitat")))!!
            // Entries store attribute values by the attribute's id, read here from the first
            // ordered attribute.
            val attr = vm.orderedExtraAttributes(bookId)[0].id
            names.forEach { n ->
                val zh = n in zhOnly
                // Each entry is created under the language of the text it carries, and English is
                // restored before the book opens.
                vm.setLanguage(if (zh) AppLanguage.ZH_HANS else en)
                val image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
                // Chinese name and summary are always filled; zh-only entries get blank English
                // text and a null English attribute value.
                vm.createEntry(bookId, image, "${n}中", "说明$n", if (zh) "" else n, if (zh) "" else "About $n", CardTemplate.STARDEW,
                    listOf(EntryExtraAttributeValue(attr, "栖息$n", if (zh) null else "Habitat of $n")))
            }
            vm.setLanguage(en)
        }
        open("Garden")
        return bookId
    }

    /** Grid cells fade in after a delay that idling does not wait for; off-screen buttons are scrolled to. */
    private fun open(text: String) {
        rule.node(text)
        rule.mainClock.advanceTimeBy(1000)
        rule.node(text).performScrollTo().performClick()
        rule.waitForIdle()
    }

    /**
     * A positive dy drags downward; the distance is split into equal moves so the drag registers
     * as a pull rather than a fling.
     */
    private fun dragDetail(dy: Float, steps: Int) {
        rule.onRoot().performTouchInput {
            down(center)
            repeat(steps) { moveBy(Offset(0f, dy / steps)) }
            up()
        }
        rule.waitForIdle()
    }

    @Test
    fun showsCardAttributesIndexAndNavigates() {
        seed("Alpha", "Beta", "Gamma")
        open("Beta")
        rule.node("2/3"); rule.node("About Beta"); rule.node("Habitat of Beta")
        open(CompendText.nextEntry(en))
        rule.node("3/3"); rule.node("Habitat of Gamma")
        open(CompendText.previousEntry(en))
        open(CompendText.previousEntry(en))
        rule.node("1/3"); rule.node("About Alpha")
        rule.clickText(CompendText.commonEdit(en))
        rule.node(CompendText.entryDelete(en))
        rule.clickText("Back")
        open("Show in Book")
        rule.node("Search")
        assertEquals(0, rule.onAllNodesWithText("1/3").fetchSemanticsNodes().size)
    }

    @Test
    fun edgeDragNavigatesOnlyPastThresholdAndWithNeighbour() {
        seed("Alpha", "Beta", "Gamma")
        open("Beta")
        // Pixels per dp, so the drag distances below are given in dp.
        val px = rule.density.density
        dragDetail(110 * px, 11) // the first ~28 px only start the pull: below the 96 dp arming distance
        rule.node("2/3")
        // 220 dp passes the arming distance, and dragging down goes to the previous entry.
        dragDetail(220 * px, 11)
        rule.node("1/3")
        dragDetail(220 * px, 11) // no earlier entry
        rule.node("1/3")
        dragDetail(-3000 * px, 60) // scrolls to the bottom, then pulls past it
        rule.node("2/3")
    }

    @Test
    fun missingCurrentLanguageContentIsGeneratedOnlyWhenMissing() {
        val bookId = seed("Alpha", "Delta", zhOnly = setOf("Delta"))
        val vm = rule.viewModel
        val token = vm.uiState.value.session!!.token
        val before = TestServer.server.balanceOf(token)!!
        open("Alpha")
        rule.node("About Alpha")
        // Alpha already has English text, so no loading text appears and the balance is unchanged.
        assertEquals(0, rule.onAllNodesWithText(CompendGameUiSpec.generationLoadingText(en)).fetchSemanticsNodes().size)
        assertEquals(before, TestServer.server.balanceOf(token))
        open(CompendText.nextEntry(en))
        // Opening Delta starts generation of its missing English, which is awaited in the view
        // model.
        rule.await { vm.entries(bookId)[1].nameEn != null }
        val delta = vm.entries(bookId)[1]
        // The existing Chinese name and attribute value are kept alongside the generated English.
        assertEquals("Delta中", delta.nameZh)
        assertTrue(delta.summaryEn!!.isNotBlank())
        assertEquals("栖息Delta", delta.extraAttributeValues[0].valueZh)
        assertTrue(delta.extraAttributeValues[0].valueEn!!.isNotBlank())
        rule.node(delta.nameEn!!)
        // Filling in the missing language was charged.
        assertTrue(TestServer.server.balanceOf(token)!! < before)
    }
}
