/*
 * Callback for one attribute definition. Each new text value replaces extraValues with the result
 * of updateLocalizedExtraValue, keyed by that definition's id and the language fixed at
 * construction.
 */
package cn.fenririx.compend

import androidx.compose.runtime.MutableState
import cn.fenririx.compend.model.AppLanguage
import cn.fenririx.compend.model.BookExtraAttributeDefinition
import cn.fenririx.compend.model.EntryExtraAttributeValue

internal class EntryExtraValueUpdater(
    private val definition: BookExtraAttributeDefinition,
    private val currentLanguage: AppLanguage,
    private val extraValues: MutableState<List<EntryExtraAttributeValue>>
) : (String) -> Unit {
    override fun invoke(next: String) {
        // Writing to .value is what notifies readers of extraValues.
        extraValues.value =
            updateLocalizedExtraValue(
                values = extraValues.value,
                definitionId = definition.id,
                value = next,
                language = currentLanguage
            )
    }
}
