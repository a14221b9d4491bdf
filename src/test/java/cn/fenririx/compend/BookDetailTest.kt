/*
 * Drives the book detail grid: column count, search over names and summaries in either language,
 * opening an entry, and drag reordering. seed saves a book with three entries through the view
 * model and opens it from the shelf. Grid cells fade in after a delay and search applies after
 * one, so the tests advance the compose main clock by a second after each change. Only then do
 * they read positions or visible names.
 */
package cn.fenririx.compend

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import cn.fenririx.compend.model.AppLanguage
import cn.fenririx.compend.model.CardTemplate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BookDetailTest {
    init { TestServer.server }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val en = AppLanguage.EN

    /** Book "Garden" with Alpha, Beta ("Red feathers") and Gamma (Chinese name 伽马), opened from the shelf. */
    private fun seed(): String {
        rule.agreeAndOpenShelf()
        val vm = rule.viewModel
        // runOnIdle hands the new book's id back from the UI thread.
        val bookId = rule.runOnIdle {
            vm.saveBook(null, "Garden", null, false, emptyList())!!.also { id ->
                val image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
                // Each entry gets the Chinese name at its own index.
                listOf("Alpha" to "About Alpha", "Beta" to "Red feathers", "Gamma" to "About Gamma").forEachIndexed { i, (n, s) ->
                    vm.createEntry(id, image, listOf("阿尔法", "贝塔", "伽马")[i], "说明", n, s, CardTemplate.ZELDA, emptyList())
                }
            }
        }
        open("Garden")
        return bookId
    }

    /** Grid cells fade in after a delay that idling does not wait for. */
    private fun open(text: String) {
        rule.node(text)
        // The clock moves forward so the fade finishes before the click.
        rule.mainClock.advanceTimeBy(1000)
        rule.clickText(text)
    }

    private fun search(query: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(query)
        // Gives the search a second to apply.
        rule.mainClock.advanceTimeBy(1000)
    }

    /**
     * Names that have any node on screen, listed in fixed order rather than grid order.
     */
    private fun shown() = listOf("Alpha", "Beta", "Gamma").filter { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
    private fun bounds(text: String) = rule.node(text).fetchSemanticsNode().boundsInRoot

    private fun dragAlphaOntoBeta() {
        // The offset between centres; after a one-second press, ten steps of a tenth each carry
        // Alpha onto Beta.
        val shift = bounds("Beta").center - bounds("Alpha").center
        rule.node("Alpha").performTouchInput {
            down(center); advanceEventTime(1000)
            repeat(10) { moveBy(Offset(shift.x / 10, shift.y / 10)) }
            up()
        }
        rule.waitForIdle()
    }

    @Test
    fun columnsSearchAndOpenEntry() {
        seed()
        rule.runOnIdle { rule.viewModel.setBookDetailLayout(3) }
        rule.mainClock.advanceTimeBy(1000)
        // With three columns all three entries share a row, within one pixel.
        assertEquals(bounds("Alpha").top, bounds("Gamma").top, 1f)
        val narrowBetaLeft = bounds("Beta").left
        rule.runOnIdle { rule.viewModel.setBookDetailLayout(2) }
        rule.mainClock.advanceTimeBy(1000)
        assertEquals(bounds("Alpha").top, bounds("Beta").top, 1f)
        assertTrue(bounds("Beta").left > narrowBetaLeft + 30) // wider cells
        assertTrue(bounds("Gamma").top != bounds("Alpha").top) // next row

        search("FEATHERS") // summaries, any case
        assertEquals(listOf("Beta"), shown())
        search("伽马") // the other language's name
        assertEquals(listOf("Gamma"), shown())
        rule.node(CompendText.searchClear(en)).performClick()
        rule.mainClock.advanceTimeBy(1000)
        assertEquals(listOf("Alpha", "Beta", "Gamma"), shown())
        open("Beta")
        // Beta opens as the second of three.
        rule.node("2/3")
        rule.node("Red feathers")
    }

    @Test
    fun dragReordersOnlyWithoutSearch() {
        val bookId = seed()
        // The order stored in the view model, not the order on screen.
        val order = { rule.viewModel.entries(bookId).map { it.nameEn } }
        search("a") // matches all three, so the grid is the same
        assertEquals(listOf("Alpha", "Beta", "Gamma"), shown())
        dragAlphaOntoBeta()
        // A drag during a search leaves the stored order alone.
        assertEquals(listOf("Alpha", "Beta", "Gamma"), order())
        search("  ") // blank counts as no search
        dragAlphaOntoBeta()
        // With no search, Alpha moves after Beta.
        assertEquals(listOf("Beta", "Alpha", "Gamma"), order())
    }
}
