package cn.fenririx.compend

import android.Manifest
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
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
    // Keyed on Unit, so the tap detector is installed once and survives recomposition. Taps that
    // children consume never reach it.
    Box(Modifier.fillMaxSize().pointerInput(Unit){detectTapGestures(onTap = { focusManager.clearFocus() })}) {
        Scaffold(containerColor = Color.Transparent) { innerPadding ->
            CompendScaffoldContent(innerPadding, viewModel, uiState, cropBitmap, captureTargetBookId, pendingComposerBitmap, screenStack, captureSourceDialogOpen)
        }
        if (captureSourceDialogOpen.value) {
            // Read on every recomposition, so the labels follow a language change while the dialog
            // is open.
            val popupLanguage = uiState.value.appData.settings.language
            ThemedPopup(
                title = CompendText.capturePickSource(popupLanguage),
                actions = CompendParityRules.captureSourceActions(cameraAvailable).map { action ->
                    when (action) {
                        // Each choice closes the dialog right after launching. The permission or
                        // picker result arrives through that launcher's own callback.
                        CaptureSourceAction.CAMERA -> ThemedPopupActionItem(CompendText.captureCamera(popupLanguage)) { permissionLauncher.launch(Manifest.permission.CAMERA); captureSourceDialogOpen.value = false }
                        CaptureSourceAction.PHOTO_LIBRARY -> ThemedPopupActionItem(CompendText.capturePhotoLibrary(popupLanguage)) { galleryLauncher.launch("image/*"); captureSourceDialogOpen.value = false }
                        CaptureSourceAction.CANCEL -> {
                            // Only cancel clears captureTargetBookId. The unkeyed remember keeps
                            // the state holders captured on first composition.
                            val onCancel = remember { { captureSourceDialogOpen.value = false; captureTargetBookId.value = null } }
                            ThemedPopupActionItem(CompendText.commonCancel(popupLanguage), ThemedPopupActionRole.CANCEL) { onCancel() }
                        }
                    }
                }
            )
        }
        if (uiState.value.authDialogOpen) {
            AuthDialog(uiState.value, viewModel)
        }
        // Rendered only when the message is non-null and the presentation is THEMED_POPUP;
        // otherwise the message stays set.
        transientMessage.value?.let { text ->
            if (CompendParityRules.globalMessagePresentation() == GlobalMessagePresentation.THEMED_POPUP) {
                // Keyed on the state holder. Setting the value to null dismisses the popup.
                val onDone = remember(transientMessage) { { transientMessage.value = null } }
                ThemedPopup(CompendText.commonDone(uiState.value.appData.settings.language), text, listOf(ThemedPopupActionItem(CompendText.commonDone(uiState.value.appData.settings.language)) { onDone() }))
            }
        }
    }
}
