/*
 * Saves a new draft into targetBookId in two ordered steps. First,
 * entryEditorEnsureDraftAttributesForBook prepares the draft's attributes for that book. Only if
 * it returns true does entryEditorSaveEntry store the entry. Both calls share the same
 * MutableState holders, so any change the first step makes to the template, names or extra values
 * is what the second step saves.
 */
package cn.fenririx.compend

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import cn.fenririx.compend.model.AppLanguage
import cn.fenririx.compend.model.CardTemplate
import cn.fenririx.compend.model.EntryExtraAttributeValue

internal suspend fun entryEditorDraftSave(
    targetBookId: String,
    imageBitmap: Bitmap?,
    currentLanguage: AppLanguage,
    viewModel: MainViewModel,
    extraValues: MutableState<List<EntryExtraAttributeValue>>,
    isGenerating: MutableState<Boolean>,
    template: MutableState<CardTemplate>,
    nameZh: MutableState<String>,
    nameEn: MutableState<String>,
    entryId: String?,
    onSaved: (String) -> Unit,
    selectedBookId: MutableState<String>,
    summaryZh: MutableState<String>,
    summaryEn: MutableState<String>,
    canSave: Boolean
) {
    // A false result skips saving entirely, and onSaved is then never called.
    if (
        entryEditorEnsureDraftAttributesForBook(
            imageBitmap = imageBitmap,
            currentLanguage = currentLanguage,
            viewModel = viewModel,
            extraValues = extraValues,
            isGenerating = isGenerating,
            template = template,
            nameZh = nameZh,
            nameEn = nameEn,
            targetBookId = targetBookId
        )
    ) {
        // The same targetBookId is passed again, so the entry is saved to the book its attributes
        // were prepared for.
        entryEditorSaveEntry(
            entryId = entryId,
            imageBitmap = imageBitmap,
            viewModel = viewModel,
            onSaved = onSaved,
            selectedBookId = selectedBookId,
            targetBookId = targetBookId,
            currentLanguage = currentLanguage,
            nameZh = nameZh,
            summaryZh = summaryZh,
            nameEn = nameEn,
            summaryEn = summaryEn,
            template = template,
            extraValues = extraValues,
            canSave = canSave
        )
    }
}
