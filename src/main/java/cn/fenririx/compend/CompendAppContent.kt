/*
 * Builds the app's root UI, a gated content area with app-level popups drawn over it.
 * CompendAppContent wraps a transparent Scaffold whose body is CompendScaffoldContent. It then
 * draws the capture-source popup, the auth dialog and the transient message popup above it in the
 * same Box. Both functions share caller-owned MutableState holders: screenStack drives navigation,
 * captureSourceDialogOpen and captureTargetBookId carry a capture request from a screen to the
 * popup, and cropBitmap switches on the crop overlay. pendingComposerBitmap hands the cropped
 * image to the entry editor that the overlay's Done pushes.
 */
package cn.fenririx.compend

import android.Manifest
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Picks one body by priority: the legal consent screen until terms are accepted, then the splash
 * until initialization, then the crop overlay while cropBitmap is set, otherwise the screen on top
 * of screenStack. Callbacks only write the shared holders, so each change shows on the next
 * recomposition.
 */
@Composable
internal fun CompendScaffoldContent(
    viewModel: MainViewModel,
    uiState: State<AppUiState>,
    cropBitmap: MutableState<Bitmap?>,
    captureTargetBookId: MutableState<String?>,
    pendingComposerBitmap: MutableState<Bitmap?>,
    screenStack: MutableState<List<AppScreen>>,
    captureSourceDialogOpen: MutableState<Boolean>,
    innerPadding: PaddingValues,
) {
    // Removes the top screen from the navigation stack.
    fun popScreen() {
        pop(screenStack)
    }

    // innerPadding comes from the enclosing Scaffold, so the body is inset by whatever space the
    // Scaffold reserves.
    Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
        // Consent is checked before initialization, so a user who has not accepted sees the
        // consent screen even after the data has loaded.
        if (!uiState.value.legalTermsAccepted) {
            FirstRunLegalConsentScreen(
                language = uiState.value.appData.settings.language,
                onAccept = viewModel::acceptLegalTerms,
            )
        } else if (!uiState.value.isInitialized) {
            // Shown after consent until the state reports initialized; it only needs the language.
            SplashScreen(language = uiState.value.appData.settings.language)
        } else {
            // The crop overlay is shown outside the navigation stack.
            val bitmapToCrop = cropBitmap.value
            // The overlay replaces the whole body while cropBitmap is non-null; screenStack is
            // left as it was, so the same screen reappears on cancel.
            if (bitmapToCrop != null) {
                // remember with no keys keeps the first lambda; it still acts on current data
                // because it captures the state holders and writes their values when run.
                val cancelCrop = remember {
                    {
                        // Clearing the target too means a cancelled crop leaves no book attached
                        // to the next capture.
                        cropBitmap.value = null
                        captureTargetBookId.value = null
                    }
                }
                // Routes system back to the crop cancel while the overlay is up, instead of it
                // reaching whatever handles back beneath.
                BackHandler(onBack = cancelCrop)
                ImageCropperScreen(
                    bitmap = bitmapToCrop,
                    title = CompendText.entryCropTitle(uiState.value.appData.settings.language),
                    hintText = CompendText.cropHintCover(uiState.value.appData.settings.language),
                    cancelTitle = CompendText.commonCancel(uiState.value.appData.settings.language),
                    doneTitle = CompendText.commonDone(uiState.value.appData.settings.language),
                    rotateLeftTitle = CompendText.cropRotateLeft(uiState.value.appData.settings.language),
                    rotateRightTitle = CompendText.cropRotateRight(uiState.value.appData.settings.language),
                    onCancel = cancelCrop,
                    onDone = remember {
                        { croppedBitmap ->
                            pendingComposerBitmap.value = croppedBitmap
                            // The target book is read here before it is cleared below; e.g. a
                            // capture started from BookDetail("b1") pushes EntryEditor(entryId =
                            // null, targetBookId = "b1") and the editor gets the cropped bitmap as
                            // its pending cover.
                            screenStack.value = screenStack.value + AppScreen.EntryEditor(
                                entryId = null,
                                targetBookId = captureTargetBookId.value,
                            )
                            // Clearing cropBitmap ends the overlay, so the next recomposition
                            // renders the newly pushed EntryEditor.
                            cropBitmap.value = null
                            captureTargetBookId.value = null
                        }
                    },
                )
            } else {
                // Top-level app screens are rendered from a small navigation stack.
                when (val screen = screenStack.value.last()) {
                    // last() throws NoSuchElementException on an empty list, so screenStack must
                    // hold at least one screen whenever this branch renders. Bookshelf and
                    // Settings are matched by equality, the others by type because they carry ids.
                    AppScreen.Bookshelf -> BookshelfScreen(
                        viewModel = viewModel,
                        onOpenSettings = remember {
                            {
                                // Each push assigns a new list, so the state write is observed and
                                // the new top screen is composed.
                                screenStack.value = screenStack.value + AppScreen.Settings
                            }
                        },
                        onOpenBook = remember {
                            { bookId ->
                                screenStack.value = screenStack.value + AppScreen.BookDetail(bookId)
                            }
                        },
                        onCreateBook = remember {
                            {
                                screenStack.value = screenStack.value + AppScreen.BookEditor(null)
                            }
                        },
                        onAddEntryToBook = remember {
                            { bookId ->
                                screenStack.value = screenStack.value + AppScreen.EntryEditor(
                                    entryId = null,
                                    targetBookId = bookId,
                                )
                            }
                        },
                        onCapture = remember {
                            {
                                // A Bookshelf capture has no target book, so any target left over
                                // from an earlier request is reset before the source popup opens.
                                captureTargetBookId.value = null
                                captureSourceDialogOpen.value = true
                            }
                        },
                    )
                    is AppScreen.BookDetail -> BookDetailScreen(
                        viewModel = viewModel,
                        bookId = screen.bookId,
                        onBack = remember { ::popScreen },
                        onOpenEntry = remember {
                            { entryId ->
                                screenStack.value = screenStack.value + AppScreen.EntryDetail(entryId)
                            }
                        },
                        onCaptureForBook = {
                            captureTargetBookId.value = screen.bookId
                            captureSourceDialogOpen.value = true
                        },
                    )
                    is AppScreen.EntryDetail -> EntryDetailScreen(
                        viewModel = viewModel,
                        entryId = screen.entryId,
                        onBack = remember { ::popScreen },
                        onShowInBook = remember {
                            { bookId ->
                                screenStack.value = screenStack.value + AppScreen.BookDetail(bookId)
                            }
                        },
                    )
                    is AppScreen.EntryEditor -> EntryEditorScreen(
                        viewModel = viewModel,
                        entryId = screen.entryId,
                        fixedBookId = screen.targetBookId,
                        pendingCoverBitmap = pendingComposerBitmap.value,
                        onBack = remember {
                            {
                                // pendingComposerBitmap is handed to every EntryEditor, so it is
                                // dropped on leaving to keep a later editor from picking up a
                                // stale image.
                                pendingComposerBitmap.value = null
                                screenStack.value = screenStack.value.dropLast(1)
                            }
                        },
                        onSaved = remember {
                            { _ ->
                                pendingComposerBitmap.value = null
                                // Saving pops exactly like back, and the value passed to onSaved
                                // is ignored.
                                screenStack.value = screenStack.value.dropLast(1)
                            }
                        },
                    )
                    is AppScreen.BookEditor -> BookEditorScreen(
                        viewModel = viewModel,
                        bookId = screen.bookId,
                        onBack = remember { ::popScreen },
                        onSaved = remember {
                            {
                                // A successful save returns to whichever screen pushed the editor.
                                screenStack.value = screenStack.value.dropLast(1)
                            }
                        },
                    )
                    AppScreen.Settings -> SettingsScreen(
                        viewModel = viewModel,
                        onBack = remember { ::popScreen },
                    )
                }
            }
        }
    }
}

/**
 * 应用根布局：主 Scaffold 与应用级弹窗（捕图源选择、登录、全局消息）。
 * 说明：
 *   点击空白处会清除输入焦点。
 */
@Composable
fun BoxScope.CompendAppContent(
    focusManager: FocusManager,
    cameraAvailable: Boolean,
    viewModel: MainViewModel,
    uiState: State<AppUiState>,
    cropBitmap: MutableState<Bitmap?>,
    captureTargetBookId: MutableState<String?>,
    pendingComposerBitmap: MutableState<Bitmap?>,
    screenStack: MutableState<List<AppScreen>>,
    captureSourceDialogOpen: MutableState<Boolean>,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    galleryLauncher: ManagedActivityResultLauncher<String, Uri?>,
    transientMessage: MutableState<String?>,
) {
    // pointerInput(Unit) installs the tap detector once for the Box's lifetime; a tap that reaches
    // it clears focus from any focused field.
    Box(Modifier.fillMaxSize().pointerInput(Unit){detectTapGestures(onTap = { focusManager.clearFocus() })}) {
        // The transparent container lets whatever is drawn behind this Box show through the
        // Scaffold.
        Scaffold(containerColor = Color.Transparent) { innerPadding ->
            CompendScaffoldContent(viewModel, uiState, cropBitmap, captureTargetBookId, pendingComposerBitmap, screenStack, captureSourceDialogOpen, innerPadding)
        }
        // Popups are placed after the Scaffold in the same Box, so they draw above the screen
        // content.
        if (captureSourceDialogOpen.value) {
            // The language is read once and used for the title and every action label.
            val popupLanguage = uiState.value.appData.settings.language
            ThemedPopup(
                title = CompendText.capturePickSource(popupLanguage),
                actions = CompendParityRules.captureSourceActions(cameraAvailable).map { action ->
                    when (action) {
                        // Camera goes through the permission launcher, so what follows depends on
                        // its result callback. The popup closes, but captureTargetBookId is kept
                        // so the capture still knows its book.
                        CaptureSourceAction.CAMERA -> ThemedPopupActionItem(CompendText.captureCamera(popupLanguage)) { permissionLauncher.launch(Manifest.permission.CAMERA); captureSourceDialogOpen.value = false }
                        CaptureSourceAction.PHOTO_LIBRARY -> ThemedPopupActionItem(CompendText.capturePhotoLibrary(popupLanguage)) { galleryLauncher.launch("image/*"); captureSourceDialogOpen.value = false }
                        CaptureSourceAction.CANCEL -> {
                            // Only cancel clears the target book, since no capture will follow it;
                            // remember keeps this lambda while the popup stays open.
                            val onCancel = remember { { captureSourceDialogOpen.value = false; captureTargetBookId.value = null } }
                            ThemedPopupActionItem(CompendText.commonCancel(popupLanguage), ThemedPopupActionRole.CANCEL) { onCancel() }
                        }
                    }
                }
            )
        }
        // Visibility follows authDialogOpen in the view model state rather than a local holder.
        if (uiState.value.authDialogOpen) {
            AuthDialog(uiState.value, viewModel)
        }
        // A non-null message is drawn here only when the parity rules choose the themed popup
        // presentation.
        transientMessage.value?.let { text ->
            if (CompendParityRules.globalMessagePresentation() == GlobalMessagePresentation.THEMED_POPUP) {
                // Keyed on the state holder. Setting the value to null dismisses the popup, and the
                // view model's status and error are cleared with it.
                val onDone = remember(transientMessage) { { ClearTransientMessageRequest(transientMessage)(); viewModel.dismissMessages() } }
                // Done is the only action offered, and the Done label is also passed as the
                // popup's first argument.
                ThemedPopup(CompendText.commonDone(uiState.value.appData.settings.language), text, listOf(ThemedPopupActionItem(CompendText.commonDone(uiState.value.appData.settings.language)) { onDone() }))
            }
        }
    }
}
