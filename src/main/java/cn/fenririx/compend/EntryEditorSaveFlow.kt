/*
 * Chooses how the editor saves based on whether an entry id exists. For an existing entry, it
 * persists the edits with the book's id as the original book, then calls onBack. For a new entry,
 * it follows the same two-step path as the draft save, targeting this book: attributes are
 * prepared first, and the entry is stored only if that preparation returns true. Only the
 * new-entry path reaches onSaved, and only the existing-entry path calls onBack.
 */
package cn.fenririx.compend

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import cn.fenririx.compend.model.AppLanguage
import cn.fenririx.compend.model.CardTemplate
import cn.fenririx.compend.model.CompendiumBook
import cn.fenririx.compend.model.EntryExtraAttributeValue

internal suspend fun entryEditorSaveFlow(
    entryId: String?,
    book: CompendiumBook,
    onBack: () -> Unit,
    imageBitmap: Bitmap?,
    currentLanguage: AppLanguage,
    viewModel: MainViewModel,
    extraValues: MutableState<List<EntryExtraAttributeValue>>,
    isGenerating: MutableState<Boolean>,
    template: MutableState<CardTemplate>,
    nameZh: MutableState<String>,
    nameEn: MutableState<String>,
    onSaved: (String) -> Unit,
    selectedBookId: MutableState<String>,
    summaryZh: MutableState<String>,
    summaryEn: MutableState<String>,
    canSave: Boolean
) {
    if (entryId != null) {
        // Passing book.id as originalBookId alongside selectedBookId lets the persist step see
        // both where the entry was and where it is now chosen to go.
        entryEditorPersistExistingEntry(
            entryId = entryId,
            canSave = canSave,
            viewModel = viewModel,
            selectedBookId = selectedBookId,
            nameZh = nameZh,
            summaryZh = summaryZh,
            nameEn = nameEn,
            summaryEn = summaryEn,
            template = template,
            extraValues = extraValues,
            originalBookId = book.id
        )
        // Called as soon as the persist call returns, with no check of its outcome.
        onBack()
    } else {
        // When this returns false, nothing is saved and neither onSaved nor onBack runs.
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
                targetBookId = book.id
            )
        ) {
            // entryId is always null on this branch.
            entryEditorSaveEntry(
                entryId = entryId,
                imageBitmap = imageBitmap,
                viewModel = viewModel,
                onSaved = onSaved,
                selectedBookId = selectedBookId,
                targetBookId = book.id,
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
}
