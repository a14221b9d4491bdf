package cn.fenririx.compend

import androidx.compose.runtime.MutableState
import cn.fenririx.compend.model.BookExtraAttributeDefinition

internal class RenameBookAttributeAction(
    private val attributesState: MutableState<List<BookExtraAttributeDefinition>>,
    private val index: Int,
    private val attribute: BookExtraAttributeDefinition,
) : Function1<String, Unit> {

    override fun invoke(value: String) {
        val next = attributesState.value.toMutableList()
        // Copies the attribute captured at creation into the slot at index and sets its sortOrder
        // to match. An index out of range throws.
        next[index] = attribute.copy(name = value, sortOrder = index)
        attributesState.value = next
    }
}
