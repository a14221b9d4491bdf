/*
 * Renders one bookshelf grid cell by looking up the book at the given index, reading its image,
 * entry count and localized name from the view model, and passing them to BookCard along with a
 * long-press reorder gesture. A tap opens the book by its id. The card's other callback stores the
 * book in actionBook, so the caller can act on it.
 */
package cn.fenririx.compend

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import cn.fenririx.compend.model.CompendiumBook

@Composable
internal fun BookshelfGridItemContent(
    items: List<CompendiumBook>,
    viewModel: MainViewModel,
    books: List<CompendiumBook>,
    shelfColumns: Int,
    onOpenBook: (String) -> Unit,
    actionBook: MutableState<CompendiumBook?>,
    index: Int,
) {
        // The index must be valid for items, but the reorder bounds and the fallback rule below
        // count books, not items.
        val book = items[index]
        GameStaggeredItem(index) {
            val imageBitmap = viewModel.imageBitmapForBook(book)
            val count = viewModel.entryCount(book.id)
            val displayName = viewModel.localizedBookName(book)
            val shouldConsumeBookLongPressFallback =
                CompendParityRules.shouldConsumeBookLongPressFallback(books.size)
            // When a drag ends on a target position, that index goes to moveBookToIndex for this
            // book's id. The column count lets the gesture work out grid positions.
            val gesture = Modifier.longPressReorder(
                book.id,
                index,
                books.size,
                shelfColumns,
                // A long press without a move has no effect (the only effect is NONE).
                { CompendParityRules.bookLongPressWithoutMoveEffect() },
                { target -> viewModel.moveBookToIndex(book.id, target) }
            )
            BookCard(
                book,
                imageBitmap,
                count,
                displayName,
                { onOpenBook(book.id) },
                { actionBook.value = book },
                gesture,
                false,
                shouldConsumeBookLongPressFallback
            )
        }
}
