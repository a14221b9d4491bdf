/*
 * Shows the home shelf: a header with create and settings buttons, a fixed-column grid of book
 * cards, and a floating capture button. Local state drives three overlays: actionBook holds the
 * book whose long-press menu is open, deletingBook holds the book awaiting delete confirmation,
 * and editingBookId swaps the whole shelf for BookEditorScreen. The menu hands off to the delete
 * confirmation or the editor by clearing its own state and setting the next one, so only one
 * overlay shows at a time. BookCard separates tap from long press either with a plain tap detector
 * or with a gesture loop that watches without consuming, so a reorder gesture on the same card
 * keeps the drag.
 */
package cn.fenririx.compend

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.CollectionsBookmark
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.QuestionMark
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenririx.compend.model.CompendiumBook

/**
 * The shelf: the books in the configured number of columns, the long-press book menu with its
 * delete confirmation, settings, create and capture. Editing a book from the menu shows the book
 * editor in place of the shelf.
 */
@Composable
fun BookshelfScreen(
    viewModel: MainViewModel,
    onOpenSettings: () -> Unit,
    onOpenBook: (String) -> Unit,
    onCreateBook: () -> Unit,
    onAddEntryToBook: (String) -> Unit,
    onCapture: () -> Unit,
) {
    val uiState by viewModel.uiState.collectAsState()
    val language = uiState.appData.settings.language
    val theme = LocalCompendTheme.current
    val actionBook = remember { mutableStateOf<CompendiumBook?>(null) }
    val deletingBook = remember { mutableStateOf<CompendiumBook?>(null) }
    val editingBookId = remember { mutableStateOf<String?>(null) }
    // While a book is being edited the shelf is not drawn at all. Leaving the editor, by back or
    // by save, clears the id and the shelf returns on the next recomposition.
    editingBookId.value?.let { bookId ->
        BookEditorScreen(viewModel, bookId, onBack = { editingBookId.value = null }, onSaved = { editingBookId.value = null })
        return
    }
    // The book list is read again from the view model on each recomposition, so a deletion shows
    // up without extra state.
    val books = viewModel.books()
    // The shelf setting is clamped to 1..4 columns. For example, a stored 6 gives 4 columns and a
    // stored 0 gives 1.
    val columns = uiState.appData.settings.bookshelfLayout.coerceIn(1, 4)
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(ProductRegistry.compend.displayName, Modifier.weight(1f), color = theme.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                ThemedTopBarIconButton(CompendText.newBookTitle(language, isNew = true), onClick = onCreateBook) {
                    Icon(Icons.Rounded.Add, contentDescription = null)
                }
                ThemedTopBarIconButton(CompendText.settingsTitle(language), onClick = onOpenSettings) {
                    Icon(Icons.Rounded.Settings, contentDescription = null)
                }
            }
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(bottom = 110.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keys, span and content type are built from the same books list as the count. The
                // span lambda passed here gives each book one cell.
                items(
                    count = books.size,
                    key = BookshelfItemKey(BookIdKey, books),
                    span = BookshelfItemSpan({ _, _, _ -> GridItemSpan(1) }, books),
                    contentType = BookshelfItemContentType(books),
                ) { index ->
                    BookshelfGridItemContent(books, viewModel, books, columns, onOpenBook, actionBook, index)
                }
            }
        }
        ThemedCaptureButton(Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp), onClick = onCapture) {
            Icon(Icons.Rounded.PhotoCamera, contentDescription = CompendText.captureButton(language))
        }
        actionBook.value?.let { book ->
            ThemedPopup(
                title = viewModel.localizedBookName(book),
                actions = CompendParityRules.bookContextActions().map { action ->
                    when (action) {
                        BookContextAction.EDIT -> ThemedPopupActionItem(CompendText.bookContextEdit(language)) {
                            actionBook.value = null
                            // The menu is cleared before the editor id is set. The next
                            // recomposition returns early into BookEditorScreen.
                            editingBookId.value = book.id
                        }
                        BookContextAction.DELETE -> ThemedPopupActionItem(CompendText.bookContextDelete(language), ThemedPopupActionRole.DESTRUCTIVE) {
                            actionBook.value = null
                            // Moving the book from the menu state to the delete state closes the
                            // menu and opens the confirmation in one step.
                            deletingBook.value = book
                        }
                        BookContextAction.CANCEL -> ThemedPopupActionItem(CompendText.commonCancel(language), ThemedPopupActionRole.CANCEL) { actionBook.value = null }
                    }
                },
            )
        }
        deletingBook.value?.let { book ->
            ThemedPopup(
                title = CompendText.deleteConfirmTitle(language),
                message = CompendText.deleteBookConfirm(language),
                actions = listOf(
                    ThemedPopupActionItem(CompendText.commonDelete(language), ThemedPopupActionRole.DESTRUCTIVE) {
                        // The popup state is cleared before the view model call, so the
                        // confirmation closes when the delete runs.
                        deletingBook.value = null
                        viewModel.deleteBook(book.id)
                    },
                    ThemedPopupActionItem(CompendText.commonCancel(language), ThemedPopupActionRole.CANCEL) { deletingBook.value = null },
                ),
            )
        }
    }
}

/**
 * One shelf card: cover (or its placeholder), name and entry count. A tap opens the book. When
 * consumeLongPressFallback is set (no reorder gesture) the card takes the long press itself;
 * otherwise it watches, without consuming, for a long press released without a move, so the
 * reorder gesture keeps the drag.
 */
@Composable
internal fun BookCard(
    book: CompendiumBook,
    imageBitmap: Bitmap?,
    entryCount: Int,
    displayName: String,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    gesture: Modifier,
    selected: Boolean,
    consumeLongPressFallback: Boolean,
) {
    val theme = LocalCompendTheme.current
    val playFeedback = rememberGameFeedback()
    val shape = RoundedCornerShape(16.dp)
    // The gesture restarts when the book or the long-press mode changes, since both are
    // pointerInput keys.
    val press = Modifier.pointerInput(book.id, consumeLongPressFallback) {
        if (consumeLongPressFallback) {
            // With a plain detector, the tap and the long press are consumed, and the long press
            // fires while the finger is still down.
            detectTapGestures(onTap = { playFeedback(GameFeedbackCue.TAP); onTap() }, onLongPress = { playFeedback(GameFeedbackCue.CONFIRM); onLongPress() })
        } else {
            awaitEachGesture {
                // Taken on the Final pass, so the loop below starts with the events after the down.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
                // Example: a down at 1000 ms with a 500 ms timeout gives a long-press deadline of
                // 1500 ms.
                val longPressAt = down.uptimeMillis + viewConfiguration.longPressTimeoutMillis
                var moved = false
                while (true) {
                    // If the pointer drops out of the event without an up, the loop ends and
                    // neither callback runs.
                    val change = awaitPointerEvent(PointerEventPass.Final).changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) {
                        // Here the long press is decided only on release. With a deadline of 1500,
                        // a release at 1600 without a move is a long press and a release at 1200
                        // is a tap. Any release after a move does nothing.
                        if (!moved && change.uptimeMillis >= longPressAt) {
                            playFeedback(GameFeedbackCue.CONFIRM)
                            onLongPress()
                        } else if (!moved) {
                            playFeedback(GameFeedbackCue.TAP)
                            onTap()
                        }
                        break
                    }
                    // A consumed move before the long press is a scroll; after it only the
                    // finger's own travel counts.
                    if ((change.isConsumed && change.uptimeMillis < longPressAt) ||
                        (change.position - down.position).getDistance() > viewConfiguration.touchSlop
                    ) moved = true
                }
            }
        }
    }
    Column(
        press.then(gesture).fillMaxWidth().background(theme.panelFill, shape)
            .border(1.2.dp, if (selected) theme.captureRing else theme.panelStroke, shape).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The card uses the same square cover as the editor preview, with the placeholder kind
        // taken from the book's unnamed-system flag.
        BookCover(imageBitmap, CompendParityRules.bookCoverPlaceholderKind(book.isUnnamedSystemBook), Modifier.fillMaxWidth())
        Text(displayName, color = theme.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Icon(Icons.Rounded.CollectionsBookmark, contentDescription = null, tint = theme.textMuted, modifier = Modifier.size(14.dp))
            Text(entryCount.toString(), color = theme.textMuted, fontSize = 13.sp)
        }
    }
}

/**
 * A square cover: the image, or the themed cover background with the placeholder symbol of kind.
 */
@Composable
internal fun BookCover(bitmap: Bitmap?, kind: BookCoverPlaceholderKind, modifier: Modifier = Modifier) {
    val theme = LocalCompendTheme.current
    // The aspect ratio is set before the clip, so the square is shaped and clipped to the rounded
    // corners before the image or placeholder is drawn.
    val shaped = modifier.aspectRatio(1f).clip(RoundedCornerShape(14.dp))
    if (bitmap != null) {
        // Crop scaling fills the square and trims any overflow, so covers that are not square
        // still fill the card without distortion.
        Image(bitmap.asImageBitmap(), contentDescription = null, modifier = shaped, contentScale = ContentScale.Crop)
    } else {
        // With no bitmap, the template background fills the square and the symbol for the kind is
        // drawn centred on top at 36dp.
        Box(shaped, contentAlignment = Alignment.Center) {
            TemplateBookCoverBackground(Modifier.fillMaxSize())
            Icon(
                when (kind) {
                    BookCoverPlaceholderKind.UNNAMED_SYSTEM -> Icons.Rounded.QuestionMark
                    BookCoverPlaceholderKind.CUSTOM_BOOK -> Icons.AutoMirrored.Rounded.MenuBook
                },
                contentDescription = null,
                tint = theme.textSecondary,
                modifier = Modifier.size(36.dp),
            )
        }
    }
}
