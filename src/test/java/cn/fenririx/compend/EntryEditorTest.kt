/*
 * Edits an existing entry: replacing fields in the current language, moving it to another book,
 * regenerating, refusing a blank name, and deleting after confirmation. openAlphaEditor seeds
 * Garden, holding Alpha and Beta with a Habitat value, and the empty Pond, then opens Alpha's
 * editor. alpha() finds Alpha by its Chinese name, which the edits leave alone. Leaving with Back
 * is expected to keep edits, and the tests check the view model and the screen after each step.
 */
package cn.fenririx.compend

import android.graphics.Bitmap
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import cn.fenririx.compend.model.AppLanguage
import cn.fenririx.compend.model.BookExtraAttributeDefinition
import cn.fenririx.compend.model.CardTemplate
import cn.fenririx.compend.model.EntryExtraAttributeValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EntryEditorTest {
    init { TestServer.server }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val en = AppLanguage.EN
    private val vm get() = rule.viewModel

    /** Books "Garden" (attribute "Habitat": Alpha, Beta) and "Pond"; opens Alpha's editor. Returns the book ids. */
    private fun openAlphaEditor(): Pair<String, String> {
        rule.agreeAndOpenShelf()
        // runOnIdle returns the pair of book ids created on the UI thread.
        val ids = rule.runOnIdle {
            val garden = vm.saveBook(null, "Garden", null, false, listOf(BookExtraAttributeDefinition(name = "Habitat")))!!
            val attr = vm.orderedExtraAttributes(garden)[0].id
            listOf("Alpha", "Beta").forEach { n ->
                vm.createEntry(garden, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "${n}中", "说明", n, "About $n",
                    CardTemplate.ZELDA, listOf(EntryExtraAttributeValue(attr, "栖息", "Meadow")))
            }
            garden to vm.saveBook(null, "Pond", null, false, emptyList())!!
        }
        open("Garden"); open("Alpha"); open(CompendText.commonEdit(en))
        return ids
    }

    /** Grid cells fade in after a delay that idling does not wait for; off-screen rows are scrolled to. */
    private fun open(text: String) {
        rule.node(text)
        rule.mainClock.advanceTimeBy(1000)
        // Scrolling is attempted but its failure ignored, since not every target sits in a
        // scrollable container.
        rule.node(text).also { runCatching { it.performScrollTo() } }.performClick()
        rule.waitForIdle()
    }

    /**
     * Text fields are addressed by order: 0 is the name, 1 the summary and 2 the Habitat value.
     */
    private fun field(index: Int, text: String) = rule.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)
    private fun alpha() = vm.uiState.value.appData.entries.firstOrNull { it.nameZh == "Alpha中" }

    @Test
    fun editsCurrentLanguageMovesAndKeepsChangesOnLeaving() {
        val (garden, pond) = openAlphaEditor()
        field(0, "Alpha Prime"); field(1, "New summary"); field(2, "Marsh")
        open("Back")
        rule.node("Marsh"); rule.node("New summary")
        val edited = alpha()!!
        // Only English fields change; the Chinese name and summary stay as seeded.
        assertEquals(listOf("Alpha Prime", "Alpha中", "New summary", "说明"), listOf(edited.nameEn, edited.nameZh, edited.summaryEn, edited.summaryZh))
        assertEquals("Marsh" to "栖息", edited.extraAttributeValues.single().let { it.valueEn to it.valueZh })

        open(CompendText.commonEdit(en))
        // Add to then Pond moves the entry rather than copying it.
        open(CompendText.entryAddTo(en))
        rule.clickText("Pond")
        open("Back")
        // Alpha is alone in Pond, so the index reads 1/1.
        rule.node("1/1")
        assertEquals(pond, alpha()!!.bookID)
        // Beta, left behind in Garden, is renumbered to sort order 0.
        assertEquals(listOf(0), vm.entries(garden).map { it.sortOrder })
    }

    @Test
    fun regenerateBlankNameAndDeleteWithConfirmation() {
        val (garden, _) = openAlphaEditor()
        val before = vm.uiState.value.session!!.balance
        open(CompendText.entryRegenerate(en))
        rule.node("seen in a", substring = true)
        // Regeneration was charged against the session balance.
        assertTrue(vm.uiState.value.session!!.balance < before)
        open("Back")
        rule.waitForIdle()
        assertEquals("Alpha", alpha()!!.nameEn) // the typed name is kept as the preferred name
        assertTrue(alpha()!!.summaryEn!!.contains("seen in a"))
        // The regenerated Habitat value carries the uncertain wording.
        assertTrue(alpha()!!.extraAttributeValues.single().valueEn!!.contains("uncertain"))

        open(CompendText.commonEdit(en))
        // A blank name is refused on leaving, a prompt appears, and the stored name stays Alpha.
        field(0, " ")
        open("Back")
        rule.node("Fill in the name", substring = true)
        assertEquals("Alpha", alpha()!!.nameEn)
        rule.clickText(CompendText.commonDone(en))

        open(CompendText.commonEdit(en))
        open(CompendText.entryDelete(en))
        rule.node(CompendText.deleteConfirmTitle(en))
        // Cancelling the confirmation keeps the entry.
        rule.clickText(CompendText.commonCancel(en))
        assertTrue(alpha() != null)
        open(CompendText.entryDelete(en))
        rule.clickText(CompendText.commonDelete(en))
        // After deletion, the book view with its Search control is shown again.
        rule.node("Search")
        assertNull(alpha())
        assertEquals(listOf("Beta"), vm.entries(garden).map { it.nameEn })
        assertEquals(0, rule.onAllNodesWithText("Alpha").fetchSemanticsNodes().size)
    }
}
