/*
 * Deletes the attribute at a fixed index from the shared list state, then renumbers the rest so
 * their sortOrder values run 0, 1, 2 and so on.
 */
package cn.fenririx.compend

import androidx.compose.runtime.MutableState
import cn.fenririx.compend.model.BookExtraAttributeDefinition

internal class RemoveBookAttributeAction(
    private val attributesState: MutableState<List<BookExtraAttributeDefinition>>,
    private val index: Int,
) : Function0<Unit> {

    override fun invoke() {
        val next = attributesState.value.toMutableList()
        // removeAt throws if index is out of range, for example a stale index captured before
        // another removal.
        next.removeAt(index)
        // Renumber the remaining attributes so their sortOrder values stay contiguous.
        attributesState.value = next.mapIndexed { nextIndex, nextAttribute ->
            nextAttribute.copy(sortOrder = nextIndex)
        }
    }
}
