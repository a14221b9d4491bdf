package cn.fenririx.compend

import androidx.compose.runtime.MutableState
import cn.fenririx.compend.model.BookExtraAttributeDefinition
import kotlin.jvm.functions.Function0

internal class AddBookAttributeAction(
    private val attributesState: MutableState<List<BookExtraAttributeDefinition>>,
) : Function0<Unit> {

    override fun invoke() {
        // Appends an attribute with a blank name whose index equals the old size. For example,
        // three attributes give the new one index 3.
        attributesState.value = attributesState.value + BookExtraAttributeDefinition(
            name = "",
            index = attributesState.value.size,
        )
    }
}
