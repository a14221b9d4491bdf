package cn.fenririx.compend

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import cn.fenririx.compend.model.CompendiumEntry
import kotlin.jvm.functions.Function4

/**
 * One grid cell per entry. The index selects the entry from items, and BookDetailItemContent
 * builds the cell's content.
 */
class BookDetailGridItem(
    private val items: List<CompendiumEntry>,
    private val viewModel: MainViewModel,
    private val canDirectReorder: Boolean,
    private val visibleEntries: List<CompendiumEntry>,
    private val entryColumns: Int,
    private val onOpenEntry: (CompendiumEntry) -> Unit,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {

    override fun invoke(
        itemsScope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        dirty: Int,
    ) {
        sourceInformation(composer, "C498@21519L26:LazyGridDsl.kt#7791vq")
        // Only compare the scope and index when the caller has not already reported their state.
        var effectiveDirty = if ((dirty and 6) == 0) {
            (if (composer.changed(itemsScope)) 4 else 2) or dirty
        } else {
            dirty
        }
        // Index changes are recorded in bits 0x30: 32 when changed, 16 when unchanged. These bits
        // are left alone if the caller already set them.
        if ((dirty and 0x30) == 0) {
            effectiveDirty = effectiveDirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip only when both the scope and the index are known to be unchanged and the composer
        // allows skipping.
        if ((effectiveDirty and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(
                1229287273,
                effectiveDirty,
                -1,
                "androidx.compose.foundation.lazy.grid.itemsIndexed.<anonymous> (LazyGridDsl.kt:498)",
            )
        }
        // index must be valid for items, so the grid's item count has to match this list.
        val entry = items[index]
        composer.startReplaceGroup(-2096859941)
        // The index bits are shifted down into the callee's first-parameter slot, and 0x30 is a
        // fixed value for the content lambda.
        GameStaggeredItem(
            index = index,
            content = rememberComposableLambda(
                1962425282,
                true,
                BookDetailItemContent(
                    entry = entry,
                    viewModel = viewModel,
                    itemIndex = index,
                    canDirectReorder = canDirectReorder,
                    visibleEntries = visibleEntries,
                    entryColumns = entryColumns,
                    onOpenEntry = onOpenEntry,
                ),
                composer,
                54,
            ),
            composer = composer,
            changed = (effectiveDirty and 0x7e) shr 3 and 0xe or 0x30,
        )
        // Must pair with the startReplaceGroup call above.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
