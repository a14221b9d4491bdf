/*
 * Shows an editor for one book, or a new one when bookId is null. It holds the name, cover and
 * ordered extra attributes as local state until the user saves. Cover pictures come from the
 * gallery or the camera (after a permission request) and go through the cropper, which takes over
 * the screen while cropSource is set. Saving first asks the view model for a change plan. When the
 * plan needs existing entries backfilled, a confirmation popup shows the affected entry count and
 * the token estimate before the book is saved. A backfill coroutine then runs while a progress
 * popup blocks back and save. Attribute rows edit the shared attributes list through small action
 * objects.
 */
package cn.fenririx.compend

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenririx.compend.model.AppLanguage
import cn.fenririx.compend.model.BookExtraAttributeDefinition
import kotlinx.coroutines.launch

/**
 * Creates (bookId null) or edits a book: name, cover through the cover crop, and the ordered extra
 * attributes. A change that needs existing entries' attribute values regenerated is confirmed with
 * its token estimate, saved, then backfilled with progress.
 */
@Composable
fun BookEditorScreen(
    viewModel: MainViewModel,
    bookId: String?,
    onBack: () -> Unit,
    onSaved: () -> Unit,
) {
    val uiState by viewModel.uiState.collectAsState()
    val language = uiState.appData.settings.language
    val theme = LocalCompendTheme.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Book-bound state is keyed by bookId, so editing another book resets the name, attributes,
    // cover and remove flag. The crop, plan and backfill state are not keyed this way.
    val book = remember(bookId) { bookId?.let(viewModel::book) }
    // An existing book starts with the initial name from CompendParityRules for the current
    // language; a new book starts with an empty name.
    val name = remember(bookId) { mutableStateOf(book?.let { CompendParityRules.bookEditorInitialName(it, language) }.orEmpty()) }
    // A new book has no attributes. An existing one starts with the view model's ordered list,
    // which is the order saved with the book.
    val attributes = remember(bookId) { mutableStateOf(bookId?.let(viewModel::orderedExtraAttributes).orEmpty()) }
    val existingCover = remember(bookId) { book?.let(viewModel::imageBitmapForBook) }
    val removeCover = remember(bookId) { mutableStateOf(false) }
    // A newly cropped cover is kept apart from the existing one. Nothing is written until save,
    // which gets both newCover and removeCover.
    val newCover = remember(bookId) { mutableStateOf<Bitmap?>(null) }
    val cropSource = remember { mutableStateOf<Bitmap?>(null) }
    val pendingPlan = remember { mutableStateOf<BookAttributeChangePlan?>(null) }
    val isBackfilling = remember { mutableStateOf(false) }
    val backfillCompleted = remember { mutableStateOf(0) }
    val backfillTotal = remember { mutableStateOf(0) }
    // Checked once per context. When there is no camera, the camera action is left out of the
    // cover actions.
    val cameraAvailable = remember(context) { context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) }
    // A picked image is decoded and sent to the cropper. A cancelled pick (null uri), a stream
    // that cannot be opened or a failed decode leaves cropSource unchanged, so the cropper does
    // not open.
    val coverGalleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { runCatching { context.contentResolver.openInputStream(it)?.use(BitmapFactory::decodeStream) }.getOrNull() }
            ?.let { cropSource.value = it }
    }
    // A null preview means the capture was cancelled, and it is ignored.
    val coverCameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) cropSource.value = bitmap
    }
    // The camera is launched only after the permission is granted. A denial pushes a status
    // message instead.
    val coverPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) coverCameraLauncher.launch(null) else viewModel.pushStatus(CompendText.cameraPermissionDenied(language))
    }

    // While a crop source is set, the cropper replaces the whole editor. Its back handler only
    // cancels the crop. The state above sits before this return, so it survives the crop.
    cropSource.value?.let { source ->
        BackHandler { cropSource.value = null }
        ImageCropperScreen(
            bitmap = source,
            title = CompendText.coverCropTitle(language),
            hintText = CompendText.cropHintCover(language),
            cancelTitle = CompendText.commonCancel(language),
            doneTitle = CompendText.commonDone(language),
            rotateLeftTitle = CompendText.cropRotateLeft(language),
            rotateRightTitle = CompendText.cropRotateRight(language),
            onCancel = { cropSource.value = null },
            onDone = { cropped ->
                newCover.value = cropped
                cropSource.value = null
            },
        )
        return
    }

    // Back is ignored while a backfill runs, so the screen stays until the backfill is done.
    BackHandler { if (!isBackfilling.value) onBack() }
    // If the plan is null, save does nothing. If the plan needs a backfill, save only opens the
    // confirmation popup. Otherwise the book is saved, and onSaved runs only when saveBook returns
    // a non-null id.
    val save: () -> Unit = {
        val plan = viewModel.prepareBookAttributeChange(bookId, attributes.value)
        if (plan != null && plan.requiresBackfill) {
            pendingPlan.value = plan
        } else if (plan != null && viewModel.saveBook(bookId, name.value, newCover.value, removeCover.value, attributes.value) != null) {
            onSaved()
        }
    }
    // The popup is closed first. The save passes the plan's regenerated attribute ids, and the
    // backfill starts only if that save returns an id.
    val confirmBackfill: (BookAttributeChangePlan) -> Unit = { plan ->
        pendingPlan.value = null
        val savedId = viewModel.saveBook(bookId, name.value, newCover.value, removeCover.value, attributes.value, plan.regeneratedAttributeIds)
        if (savedId != null) {
            // The progress counters are set before the coroutine starts, so the popup opens at 0
            // of the number of affected entries.
            backfillCompleted.value = 0
            backfillTotal.value = plan.affectedEntryIds.size
            isBackfilling.value = true
            // The backfill runs in the composition's coroutine scope. It receives the saved id,
            // the plan, onSaved and the progress state that the loading popup reads.
            scope.launch {
                runBookEditorBackfill(viewModel, savedId, plan, onSaved, language, backfillCompleted, backfillTotal, isBackfilling)
            }
        }
    }
    // A new cover wins. Otherwise the existing cover is shown unless it is marked for removal. For
    // example, removing with no new crop gives null, which shows the placeholder and hides the
    // remove action.
    val coverBitmap = newCover.value ?: existingCover.takeUnless { removeCover.value }

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Back and save are disabled during a backfill, matching the back handler above.
                ThemedTopBarIconButton(CompendText.commonBack(language), enabled = !isBackfilling.value, onClick = onBack) {
                    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null)
                }
                Text(
                    CompendText.newBookTitle(language, isNew = bookId == null),
                    Modifier.weight(1f),
                    color = theme.textPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                ThemedTopBarTextButton(CompendText.commonSave(language), enabled = !isBackfilling.value, feedbackCue = GameFeedbackCue.CONFIRM, onClick = save)
            }
            ThemedPanel {
                ThemedSectionTitle(CompendText.newBookName(language))
                EntryTextField(name.value, BookEditorNameChangeHandler(name), CompendGameUiSpec.bookNameFieldPlaceholder(language))
            }
            ThemedPanel {
                ThemedSectionTitle(CompendText.newBookCover(language))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    BookCover(
                        coverBitmap,
                        CompendGameUiSpec.bookEditorCoverPreviewPlaceholderKind(book?.isUnnamedSystemBook == true),
                        Modifier.width(112.dp),
                    )
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The remove action is offered only while some cover would be shown, new
                        // or existing.
                        CompendParityRules.coverImageActions(cameraAvailable, canRemoveCover = coverBitmap != null).forEach { action ->
                            when (action) {
                                CoverImageAction.PHOTO_LIBRARY -> ThemedActionRow(CompendText.coverChoosePhoto(language), onClick = LaunchCoverGalleryAction(coverGalleryLauncher))
                                CoverImageAction.CAMERA -> ThemedActionRow(CompendText.coverTakePhoto(language), onClick = RequestCameraPermissionAction(coverPermissionLauncher))
                                CoverImageAction.REMOVE -> ThemedActionRow(CompendText.coverRemove(language), onClick = ClearCoverAction(removeCover, newCover))
                            }
                        }
                    }
                }
            }
            ThemedPanel {
                ThemedSectionTitle(CompendText.bookExtraAttributesSection(language))
                CompendGameUiSpec.bookAttributeEditorHelperText(language, attributes.value.isNotEmpty())?.let {
                    Text(it, color = theme.textMuted, fontSize = 13.sp)
                }
                // The reorder hint appears only when there are at least two attributes, since one
                // row has nothing to swap with.
                if (attributes.value.size > 1) Text(CompendText.bookExtraAttributeOrderHint(language), color = theme.textMuted, fontSize = 13.sp)
                attributes.value.forEachIndexed { index, attribute ->
                    key(attribute.id) {
                        BookAttributeRow(attributes, index, attribute, language)
                    }
                }
                // Adding writes a new list into the shared attributes state, and the rows
                // recompose from it.
                ThemedActionRow(CompendText.bookExtraAttributeAdd(language), onClick = AddBookAttributeAction(attributes))
            }
        }
        // Cancel only drops the plan. Nothing has been saved at that point, and the edits stay in
        // the form.
        pendingPlan.value?.let { plan ->
            ThemedPopup(
                title = CompendText.bookExtraAttributeBackfillConfirmTitle(language),
                message = CompendText.bookExtraAttributeBackfillConfirmMessage(language, plan.affectedEntryIds.size, plan.estimatedChargedTokens),
                actions = listOf(
                    ThemedPopupActionItem(CompendText.commonSave(language)) { confirmBackfill(plan) },
                    ThemedPopupActionItem(CompendText.commonCancel(language), ThemedPopupActionRole.CANCEL) { pendingPlan.value = null },
                ),
            )
        }
        // The progress popup has no actions, so it cannot be dismissed while the backfill runs.
        if (isBackfilling.value) {
            ThemedPopup(
                title = CompendText.bookExtraAttributeBackfillLoading(language),
                message = CompendText.bookExtraAttributeBackfillProgress(language, backfillCompleted.value, backfillTotal.value),
                actions = emptyList(),
            )
        }
    }
}

/**
 * One attribute: drag handle (long-press the row to reorder), name field and delete button.
 */
@Composable
private fun BookAttributeRow(
    attributes: MutableState<List<BookExtraAttributeDefinition>>,
    index: Int,
    attribute: BookExtraAttributeDefinition,
    language: AppLanguage,
) {
    // Each row edits the shared list through its index. Rename and remove write a new list into
    // attributes, and the long-press reorder moves this attribute to the target slot.
    val theme = LocalCompendTheme.current
    val playFeedback = rememberGameFeedback()
    Row(
        Modifier.longPressReorder(attribute.id, index, attributes.value.size, 1, {}, ReorderBookAttributeAction(attribute, attributes)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Icons.Rounded.DragHandle, contentDescription = null, tint = theme.textMuted)
        EntryTextField(attribute.name, RenameBookAttributeAction(attributes, index, attribute), CompendText.bookExtraAttributeNamePlaceholder(language), Modifier.weight(1f))
        // The icon keeps its own (dark) colours, so it sits on the danger colour.
        Box(
            Modifier.size(28.dp).background(theme.dangerColor, CircleShape)
                .clickable { playFeedback(GameFeedbackCue.DESTRUCTIVE); RemoveBookAttributeAction(attributes, index)() },
            contentAlignment = Alignment.Center,
        ) {
            BookAttributeDeleteIcon(language)
        }
    }
}
