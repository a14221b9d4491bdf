/*
 * Drives the book editor: validation messages and picking a cover from a photo or the camera, then
 * cropping and removing it. It also covers adding, deleting and reordering extra attributes, and
 * the backfill that fills changed attributes on existing entries for tokens. Editable fields are
 * found by index among all text inputs, with index 0 the book name and later indices the attribute
 * rows. The second test checks the confirmed estimate, and that the stub server's balance drops
 * and matches the session. It then checks that a balance covering one entry stops the backfill
 * partway, with a status giving the count filled.
 */
package cn.fenririx.compend

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import cn.fenririx.compend.model.AppLanguage.EN
import cn.fenririx.compend.model.BookExtraAttributeDefinition
import cn.fenririx.compend.model.CardTemplate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class BookEditorTest {
    init { TestServer.server }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Indexes all editable nodes in layout order, so an index shifts as rows are added or deleted.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]
    /**
     * The same text can appear more than once, as under a dialog; the last node is the one
     * clicked.
     */
    private fun last(text: String) = rule.onAllNodesWithText(text).onLast().performClick().also { rule.waitForIdle() }
    private fun photo(colour: Int) = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }
    /**
     * Answers the most recent launch for a result with RESULT_OK and the given data.
     */
    private fun answer(data: Intent) = shadowOf(rule.activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, data) }
    /**
     * Waits for the refusal message and dismisses it.
     */
    private fun refused(message: String) { rule.node(message); last(CompendText.commonDone(EN)) }

    @Test
    fun newBookWithCoverAndOrderedAttributesIsSaved() {
        // A camera feature and the granted permission let the take-photo option launch the camera.
        shadowOf(rule.activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        rule.agreeAndOpenShelf()
        rule.clickText(CompendText.newBookTitle(EN, isNew = true))
        rule.clickText(CompendText.commonSave(EN))
        refused("Enter a book name.")
        field(0).performTextInput("Birds")

        val uri = Uri.parse("content://test/cover.png")
        // A blue PNG served at the picked Uri.
        val png = ByteArrayOutputStream().also { photo(Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, png.inputStream())
        rule.clickText(CompendText.coverChoosePhoto(EN))
        answer(Intent().setData(uri))
        rule.node(CompendText.coverCropTitle(EN)); rule.clickText(CompendText.commonDone(EN))
        rule.clickText(CompendText.coverRemove(EN))
        // Once the cover is removed, the remove option is gone.
        assertEquals(0, rule.onAllNodesWithText(CompendText.coverRemove(EN)).fetchSemanticsNodes().size)
        rule.clickText(CompendText.coverTakePhoto(EN))
        // The camera result carries a red bitmap in the data extra.
        answer(Intent().putExtra("data", photo(Color.RED)))
        rule.node(CompendText.coverCropTitle(EN)); rule.clickText(CompendText.commonDone(EN))
        rule.node(CompendText.coverRemove(EN))

        // Three rows, of which only two get names, so saving is refused for the empty one.
        repeat(3) { rule.clickText(CompendText.bookExtraAttributeAdd(EN)) }
        field(1).performTextInput("Colour"); field(2).performTextInput("Size")
        rule.clickText(CompendText.commonSave(EN))
        refused(CompendText.bookExtraAttributeValidationEmpty(EN))
        // Differs from Colour only by case and spaces, yet is refused as a duplicate.
        field(3).performTextInput(" colour ")
        rule.clickText(CompendText.commonSave(EN))
        refused(CompendText.bookExtraAttributeValidationDuplicate(EN))
        // Deletes the third, duplicate row.
        rule.onAllNodesWithContentDescription(CompendText.commonDelete(EN))[2].performClick()
        // Size (second row) dragged by its handle above Colour.
        val rows = (1..2).map { field(it).fetchSemanticsNode().boundsInRoot }
        // The press starts 20 px left of the field, on the drag handle, and moves up by the gap
        // between the two rows.
        field(2).performTouchInput {
            down(Offset(-20f, height / 2f)); advanceEventTime(1000)
            repeat(10) { moveBy(Offset(0f, (rows[0].top - rows[1].top) / 10)) }
            up()
        }
        rule.clickText(CompendText.commonSave(EN))
        rule.node(CompendText.captureButton(EN))
        // The new book is the last in the list.
        val book = rule.viewModel.books().last()
        assertEquals("Birds", book.name)
        assertNotNull(book.coverImageName)
        assertEquals(listOf("Size", "Colour"), rule.viewModel.orderedExtraAttributes(book.id).map { it.name })
    }

    @Test
    fun attributeChangeConfirmsEstimateBackfillsAndAStopReportsPartialCount() {
        rule.agreeAndOpenShelf()
        val vm = rule.viewModel
        val server = TestServer.server
        val token = vm.uiState.value.session!!.token
        lateinit var entries: List<String>
        rule.runOnUiThread {
            // Runs on the UI thread: a book with one attribute and two entries.
            val id = vm.saveBook(null, "Birds", null, false, listOf(BookExtraAttributeDefinition(name = "Colour")))!!
            entries = (0..1).map { vm.createEntry(id, photo(Color.GREEN), "", "", "Owl $it", "A bird.", CardTemplate.ZELDA, emptyList())!! }
        }
        // Opens the editor by long-pressing the book on the shelf, applies the change, then saves.
        fun edit(change: () -> Unit) {
            rule.node("Birds").performTouchInput { longClick() }
            rule.clickText(CompendText.bookContextEdit(EN))
            change()
            rule.clickText(CompendText.commonSave(EN))
        }
        // The English value of the named attribute for each entry, or null while it is not yet
        // filled.
        fun values(name: String) = entries.map { id ->
            val attribute = vm.orderedExtraAttributes(vm.entry(id)!!.bookID).first { it.name == name }
            vm.entry(id)!!.extraAttributeValues.firstOrNull { it.attributeID == attribute.id }?.valueEn
        }

        val before = server.balanceOf(token)!!
        // Field 2 is the new row, after the name and Colour.
        edit { rule.clickText(CompendText.bookExtraAttributeAdd(EN)); field(2).performTextInput("Habitat") }
        // Two entries times the maximum for one template with Habitat alone.
        val estimate = 2 * CompendParityRules.estimatedMaximumExtraAttributeTokenCharge(EN, CardTemplate.ZELDA,
            listOf(BookExtraAttributeDefinition(name = "Habitat", sortOrder = 1)))
        rule.node(CompendText.bookExtraAttributeBackfillConfirmMessage(EN, 2, estimate))
        // The last Save is the confirmation dialog's.
        last(CompendText.commonSave(EN))
        rule.await(20_000) { values("Habitat").all { it != null } }
        rule.node(CompendText.captureButton(EN))
        // The actual charge per entry, from the drop in the server's balance.
        val perEntry = (before - server.balanceOf(token)!!) / 2
        // The session's balance must match the server's after the backfill.
        assertEquals(vm.uiState.value.session!!.balance, server.balanceOf(token))

        // Renaming regenerates; the wallet holds enough for one entry only.
        server.setBalance(perEntry * 3 / 2, token)
        // Renames Habitat, which has to regenerate.
        edit { field(2).performTextReplacement("Home") }
        last(CompendText.commonSave(EN))
        // The partial status reports one of two entries filled.
        val partial = CompendText.bookExtraAttributeBackfillPartial(EN, 1, 2)
        // The status need only start with that text; more may follow.
        rule.await(20_000) { vm.uiState.value.statusMessage?.startsWith(partial) == true }
        rule.node(partial, substring = true)
        // Exactly one entry got a value before funds ran out.
        assertEquals(1, values("Home").count { it != null })
    }
}
