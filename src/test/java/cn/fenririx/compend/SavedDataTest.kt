/*
 * Saves a book with a cover image and two attribute definitions, a second book, and an entry with
 * an image. It then moves the second book to the front and changes the shelf layout and template.
 * After restarting the app, it checks that the whole app data is equal, the shelf order holds and
 * both images load again.
 */
package cn.fenririx.compend

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import cn.fenririx.compend.model.BookExtraAttributeDefinition
import cn.fenririx.compend.model.CardTemplate
import cn.fenririx.compend.model.EntryExtraAttributeValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SavedDataTest {
    init { TestServer.server }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun booksEntriesImagesAndSettingsAreBackAfterRestart() {
        rule.agreeAndOpenShelf()
        val before = rule.viewModel
        // A 40×30 red bitmap serves as both the book cover and the entry image, so both image
        // lookups after the restart have something to reload.
        val image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val attributes = listOf(BookExtraAttributeDefinition(name = "Habitat"), BookExtraAttributeDefinition(name = "Size", sortOrder = 1))
        val birds = before.saveBook(null, "Birds", image, false, attributes)!!
        val stones = before.saveBook(null, "Stones", null, false, emptyList())!!
        val sparrow = before.createEntry(birds, image, "麻雀", "小鸟", "Sparrow", "A small bird", CardTemplate.STARDEW,
            listOf(EntryExtraAttributeValue(attributes[0].id, valueEn = "Fields")))!!
        // Moving Stones to index 0 puts it ahead of Birds, which is the order asserted after the
        // restart.
        before.moveBookToIndex(stones, 0)
        before.setBookshelfLayout(3)
        before.setTemplate(CardTemplate.MONSTER_HUNTER)
        val saved = before.uiState.value.appData

        rule.restartApp()
        rule.node("Stones")
        val after = rule.viewModel
        // A different view model instance shows that the restart really rebuilt the state. The
        // equal appData below must therefore have come from storage.
        assertNotSame(before, after)
        assertEquals(saved, after.uiState.value.appData)
        // The unnamed system book is also on the shelf, so it is filtered out before comparing the
        // order of the two saved books.
        assertEquals(listOf("Stones", "Birds"), after.books().filter { !it.isUnnamedSystemBook }.map { it.name })
        assertNotNull(after.imageBitmapForBook(after.book(birds)!!))
        assertNotNull(after.imageBitmapForEntry(after.entry(sparrow)!!))
    }
}
