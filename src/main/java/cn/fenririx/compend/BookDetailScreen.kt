/*
 * Shows one book's entries as a fixed-column grid under a search field, with a capture button
 * floating over the bottom. The entry list from the view model is filtered each time it recomposes
 * by CompendParityRules.entryMatchesSearch. The same query also decides, through
 * canDirectReorderEntries, whether cards get the long-press reorder gesture. BookDetailItemContent
 * draws one card: it reports taps through onOpenEntry and, when reordering is allowed, sends the
 * drop index to moveEntryWithinBookToIndex.
 */
package cn.fenririx.compend

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenririx.compend.model.CompendiumEntry

/**
 * One book's entries in the configured number of columns, filtered by the search field. Dragging
 * reorders only while no search is active.
 */
@Composable
fun BookDetailScreen(
    viewModel: MainViewModel,
    bookId: String,
    onBack: () -> Unit,
    onOpenEntry: (String) -> Unit,
    onCaptureForBook: () -> Unit,
) {
    val uiState by viewModel.uiState.collectAsState()
    val language = uiState.appData.settings.language
    val theme = LocalCompendTheme.current
    // The query is remembered by this composable, so it is kept across recompositions and reset
    // when the screen leaves composition.
    val query = remember(calculation = BookDetailQueryInitializer)
    // The back handler is registered before the missing-book return below, so back still leaves
    // the screen when the book cannot be found.
    BackHandler(onBack = onBack)
    // If the id has no book, the screen draws nothing and the back handler stays in place.
    val book = viewModel.book(bookId) ?: return
    // The filter runs on every recomposition and uses the current language, so a search matches
    // the localized text that is shown.
    val visibleEntries = viewModel.entries(bookId).filter { CompendParityRules.entryMatchesSearch(it, query.value, language) }
    // The column setting is clamped to 1..8 before GridCells.Fixed gets it. For example, a stored
    // 10 gives 8 columns and a stored 0 gives 1.
    val columns = uiState.appData.settings.bookDetailEntryLayout.coerceIn(1, 8)
    val canDirectReorder = CompendParityRules.canDirectReorderEntries(query.value)
    // This turns the id-based navigation callback into the entry-based form the cards expect.
    val openEntry: (CompendiumEntry) -> Unit = { onOpenEntry(it.id) }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                ThemedTopBarIconButton(CompendText.commonBack(language), onClick = onBack) {
                    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null)
                }
                Text(viewModel.localizedBookName(book), color = theme.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                EntryTextField(query.value, { query.value = it }, CompendText.of(language, "搜索", "Search"), Modifier.weight(1f))
                if (query.value.isNotEmpty()) {
                    ThemedTopBarIconButton(CompendText.searchClear(language), onClick = { query.value = "" }) {
                        Icon(Icons.Rounded.Close, contentDescription = null)
                    }
                }
            }
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(bottom = 110.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Items are keyed by entry id, so a card keeps its remembered state when
                // reordering or filtering moves it.
                items(visibleEntries.size, key = { visibleEntries[it].id }) { index ->
                    BookDetailGridItem(visibleEntries, viewModel, canDirectReorder, visibleEntries, columns, openEntry, index)
                }
            }
        }
        // The capture button sits in the outer Box over the column, not inside the grid, so it
        // stays fixed while the grid scrolls.
        ThemedCaptureButton(Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp), onClick = onCaptureForBook) {
            Icon(Icons.Rounded.PhotoCamera, contentDescription = CompendText.captureButton(language))
        }
    }
}

/**
 * The entry card of one cell: image and localized name in the entry's template colours. A tap
 * opens the entry; a long-press drag reorders when direct reordering is allowed.
 */
@Composable
internal fun BookDetailItemContent(
    entry: CompendiumEntry,
    viewModel: MainViewModel,
    itemIndex: Int,
    canDirectReorder: Boolean,
    visibleEntries: List<CompendiumEntry>,
    entryColumns: Int,
    onOpenEntry: (CompendiumEntry) -> Unit,
) {
    val playFeedback = rememberGameFeedback()
    val isPressed = remember { mutableStateOf(false) }
    // The bitmap is loaded again only when the entry's image name changes, not on every
    // recomposition.
    val bitmap = remember(entry.imageName) { viewModel.imageBitmapForEntry(entry) }
    // The drag is attached only while direct reordering is allowed (no search); a long press
    // without a move does nothing for entries.
    val reorder = Modifier.longPressReorder(
        entry.id,
        itemIndex,
        visibleEntries.size,
        entryColumns,
        entryCardNoOp,
        if (canDirectReorder) { target -> viewModel.moveEntryWithinBookToIndex(entry.id, target) } else entryCardIndexNoOp,
    )
    // The reorder modifier is built on every pass but applied only while direct reordering is
    // allowed. Otherwise the card gets only the press-scale and tap handling.
    EntryCardFrame(
        entry.template,
        (if (canDirectReorder) reorder else Modifier)
            .graphicsLayer { scaleX = if (isPressed.value) 0.96f else 1f; scaleY = scaleX }
            .pointerInput(entry.id) {
                detectTapGestures(onPress = { awaitEntryCardPress(isPressed) }, onTap = entryCardTapAction(playFeedback) { onOpenEntry(entry) })
            },
    ) {
        EntryCardImage(bitmap, entry.template)
        Text(
            entry.localizedName(viewModel.currentLanguage),
            color = compendCardThemeFor(entry.template).accentColor,
            fontSize = if (entryColumns > 4) 11.sp else 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
