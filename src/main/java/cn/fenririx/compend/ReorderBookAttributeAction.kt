/*
 * Moves the captured attribute to a target position by delegating to CompendParityRules and
 * replacing the list state with the list it returns.
 */
package cn.fenririx.compend

import androidx.compose.runtime.MutableState
import cn.fenririx.compend.model.BookExtraAttributeDefinition

internal class ReorderBookAttributeAction(
    private val attribute: BookExtraAttributeDefinition,
    private val attributesState: MutableState<List<BookExtraAttributeDefinition>>,
) : Function1<Int, Unit> {

    /**
     * The attribute is identified by its id rather than a captured index, so the move still
     * targets it after earlier reorders.
     */
    override fun invoke(targetIndex: Int) {
        attributesState.value = CompendParityRules.reorderBookAttributesToTargetIndex(
            attributesState.value,
            attribute.id,
            targetIndex,
        )
    }
}
