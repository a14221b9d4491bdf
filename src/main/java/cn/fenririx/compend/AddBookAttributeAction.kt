package cn.fenririx.compend

import androidx.compose.runtime.MutableState
import cn.fenririx.compend.model.BookExtraAttributeDefinition

internal class AddBookAttributeAction(
    private val attributesState: MutableState<List<BookExtraAttributeDefinition>>,
) : Function0<Unit> {

    override fun invoke() {
        // Appends an attribute with a blank name whose sortOrder equals the old size. For example,
        // three attributes give the new one sortOrder 3.
        attributesState.value = attributesState.value + BookExtraAttributeDefinition(
            name = "",
            sortOrder = attributesState.value.size,
        )
    }
}
