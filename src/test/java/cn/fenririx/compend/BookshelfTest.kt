/*
 * Drives the bookshelf screen of MainActivity under Robolectric on a 1000 dp tall screen. Books
 * and entries are seeded through the view model on the UI thread, and then the tests check what
 * the shelf shows. names() reads the book order held by the view model, while bounds and center
 * read on-screen geometry, so layout and drag results can be compared against that order. Each
 * test passes consent through agreeAndOpenShelf before seeding, and TestServer.server is touched
 * in init so the stub exists before the activity starts.
 */
package cn.fenririx.compend

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import cn.fenririx.compend.model.AppLanguage.EN
import cn.fenririx.compend.model.CardTemplate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class BookshelfTest {
    init { TestServer.server }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The shelf always holds this book: names() lists it first although neither test creates it.
     */
    private val unnamed = CompendParityRules.localizedUnnamedBookName(EN)
    private fun names() = rule.viewModel.books().map { it.name }
    private fun bounds(text: String) = rule.node(text).fetchSemanticsNode().boundsInRoot
    private fun center(text: String) = bounds(text).center
    /**
     * Waits for idle after the long press so the context menu is composed before the next lookup.
     */
    private fun longPress(text: String) = rule.node(text).performTouchInput { longClick() }.also { rule.waitForIdle() }

    @Test
    fun shelfShowsBooksAndCountsAndItsMenuDeletesAfterConfirm() {
        rule.agreeAndOpenShelf()
        val vm = rule.viewModel
        rule.runOnUiThread {
            val birds = vm.saveBook(null, "Birds", null, false, emptyList())!!
            vm.saveBook(null, "Stones", null, false, emptyList())
            val image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
            // Three entries go into Birds, so the shelf is expected to show the count "3" beside
            // it.
            repeat(3) { vm.createEntry(birds, image, "", "", "Owl $it", "A bird.", CardTemplate.ZELDA, emptyList()) }
        }
        rule.node("Birds"); rule.node("Stones"); rule.node(unnamed); rule.node("3")
        // The unnamed book comes first, then the saved books in creation order.
        assertEquals(listOf(unnamed, "Birds", "Stones"), names())
        // Two columns by default: Birds sits beside the unnamed book; one column puts it below.
        assert(bounds("Birds").left > bounds(unnamed).right)
        rule.runOnUiThread { vm.setBookshelfLayout(1) }
        rule.waitForIdle()
        // With one column, both books share a left edge within 1 px, and Birds starts below the
        // unnamed book.
        assertEquals(bounds(unnamed).left, bounds("Birds").left, 1f)
        assert(bounds("Birds").top > bounds(unnamed).bottom)
        // Two columns are restored for the rest of this test.
        rule.runOnUiThread { vm.setBookshelfLayout(2) }

        longPress("Stones")
        rule.clickText(CompendText.bookContextDelete(EN))
        rule.node(CompendText.deleteBookConfirm(EN))
        // Only confirming with Delete in the dialog removes Stones, so the test awaits the
        // shortened order afterwards.
        rule.clickText(CompendText.commonDelete(EN))
        rule.await { names() == listOf(unnamed, "Birds") }

        // The remaining steps check navigation: a book opens to its search view, capture offers
        // the photo library, and settings opens with a Close control.
        rule.clickText("Birds")
        rule.node("Search")
        rule.clickText("Back")
        rule.clickText(CompendText.captureButton(EN))
        rule.node(CompendText.capturePhotoLibrary(EN))
        rule.clickText(CompendText.commonCancel(EN))
        rule.clickText(CompendText.settingsTitle(EN))
        rule.node(CompendText.commonClose(EN))
    }

    @Test
    fun unnamedBookRefusesDeletionAndDragReordersBooks() {
        rule.agreeAndOpenShelf()
        val vm = rule.viewModel
        rule.runOnUiThread { listOf("Birds", "Stones").forEach { vm.saveBook(null, it, null, false, emptyList()) } }
        longPress(unnamed)
        rule.clickText(CompendText.bookContextDelete(EN))
        rule.clickText(CompendText.commonDelete(EN))
        // Deleting the unnamed book is refused with a message, and the order stays untouched.
        rule.node(CompendText.unnamedBookProtected(EN))
        assertEquals(listOf(unnamed, "Birds", "Stones"), names())
        // Several nodes may read Done; the last one dismisses the message.
        rule.onAllNodesWithText(CompendText.commonDone(EN)).onLast().performClick()

        // Birds (second, top row) dragged one column left lands at index 0.
        val shift = center(unnamed) - center("Birds")
        rule.node("Birds").performTouchInput {
            // Holding for 1000 ms of event time before moving turns the touch into a drag, which
            // then travels the shift in ten equal steps.
            down(center); advanceEventTime(1000)
            repeat(10) { moveBy(Offset(shift.x / 10, shift.y / 10)) }
            up()
        }
        // Polls until the view model order reflects the drop.
        rule.await { names() == listOf("Birds", unnamed, "Stones") }
    }
}
