/*
 * Fills chosen extra attributes for a list of entries in one book, one entry at a time. Each
 * entry's image is encoded and sent with its localized name and summary, and the generated values
 * are merged into the entry in the current language. Progress is reported on the main thread. The
 * run stops at the first image or request failure and returns the number of entries processed so
 * far, the total and a message.
 */
package cn.fenririx.compend

import java.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun backfillBookExtraAttributes(
    viewModel: MainViewModel,
    entryIds: List<String>,
    bookId: String,
    attributeIds: Set<String>,
    progress: ((Int, Int) -> Unit)?
): BookAttributeBackfillResult {
    val total = entryIds.size
    if (total == 0) {
        return BookAttributeBackfillResult(0, 0)
    }
    val session = viewModel.uiState.value.session
    // Without a session nothing is attempted and every entry counts as not done.
    if (session == null) {
        return BookAttributeBackfillResult(
            0,
            total,
            viewModel.text("请先登录账号后再使用该功能。", "Please log in first.")
        )
    }
    val language = viewModel.currentLanguage
    val attributes = viewModel.orderedExtraAttributes(bookId)
        .filter { it.id in attributeIds }
    // When none of the ids are defined on the book, the run stops with no message.
    if (attributes.isEmpty()) {
        return BookAttributeBackfillResult(0, total)
    }
    var completed = 0
    for (entryId in entryIds) {
        val entry = viewModel.entry(entryId)
        // Entries that no longer exist count as done and still report progress.
        if (entry == null) {
            completed += 1
            withContext(Dispatchers.Main) {
                progress?.invoke(completed, total)
            }
            continue
        }
        // A missing image stops the whole run rather than skipping the entry.
        val bitmap = viewModel.imageBitmapForEntry(entry)
            ?: return BookAttributeBackfillResult(
                completed,
                total,
                viewModel.text("图片编码失败，请更换图片后重试。", "Image encoding failed. Try another image.")
            )
        val attributesResult = runCatching {
            val bytes = viewModel.preparedUploadBytes(bitmap)
            val imageDataUrl = "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(bytes)
            viewModel.requestCompletedExtraAttributes(
                session = session,
                imageDataUrl = imageDataUrl,
                language = language,
                template = entry.template,
                contextName = entry.localizedName(language),
                contextSummary = entry.localizedSummary(language),
                requestedAttributes = attributes
            )
        }
        attributesResult.exceptionOrNull()?.let { error ->
            return BookAttributeBackfillResult(
                completed,
                total,
                viewModel.errorText(error)
            )
        }
        val generated = attributesResult.getOrThrow()
        viewModel.mergeGeneratedExtraAttributes(
            entryId = entryId,
            definitions = attributes,
            generatedAttributes = generated,
            language = language
        )
        completed += 1
        // The callback runs on the main thread, so it may update UI directly.
        withContext(Dispatchers.Main) {
            progress?.invoke(completed, total)
        }
    }
    return BookAttributeBackfillResult(completed, total)
}
