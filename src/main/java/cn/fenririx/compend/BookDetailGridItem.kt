/*
 * Renders one entry of a book's grid inside a staggered animation wrapper, keyed by its position
 * in items.
 */
package cn.fenririx.compend

import androidx.compose.runtime.Composable
import cn.fenririx.compend.model.CompendiumEntry

@Composable
internal fun BookDetailGridItem(
    items: List<CompendiumEntry>,
    viewModel: MainViewModel,
    canDirectReorder: Boolean,
    visibleEntries: List<CompendiumEntry>,
    entryColumns: Int,
    onOpenEntry: (CompendiumEntry) -> Unit,
    index: Int,
) {
    // Indexes items directly, so index must lie inside items; the same index is passed on as
    // itemIndex, while visibleEntries goes along separately.
    val entry = items[index]
    GameStaggeredItem(index = index) {
        BookDetailItemContent(
            entry = entry,
            viewModel = viewModel,
            itemIndex = index,
            canDirectReorder = canDirectReorder,
            visibleEntries = visibleEntries,
            entryColumns = entryColumns,
            onOpenEntry = onOpenEntry,
        )
    }
}
