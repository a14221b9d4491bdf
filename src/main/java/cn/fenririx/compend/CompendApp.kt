package cn.fenririx.compend

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * App root: holds the navigation and capture state, the camera and gallery launchers and the
 * transient message, and renders CompendAppContent in the default template's theme.
 */
@Composable
fun CompendApp(viewModel: MainViewModel) {
    val uiState = viewModel.uiState.collectAsState()
    val screenStack = remember { mutableStateOf<List<AppScreen>>(listOf(AppScreen.Bookshelf)) }
    val cropBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val captureTargetBookId = remember { mutableStateOf<String?>(null) }
    val pendingComposerBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val captureSourceDialogOpen = remember { mutableStateOf(false) }
    val transientMessage = remember { transientMessageState() }
    val context = LocalContext.current
    val cameraAvailable = remember(context) { context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) }
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) cropBitmap.value = bitmap
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) cameraLauncher.launch(null)
        else transientMessage.value = CompendText.cameraPermissionDenied(uiState.value.appData.settings.language)
    }
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { runCatching { context.contentResolver.openInputStream(it)?.use(BitmapFactory::decodeStream) }.getOrNull() }
            ?.let { cropBitmap.value = it }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) viewModel.onAppResumed() }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // The auth dialog shows its own status and error lines, so they reach the popup only without it.
    val message = uiState.value.errorMessage ?: uiState.value.statusMessage
    val authDialogOpen = uiState.value.authDialogOpen
    LaunchedEffect(message, authDialogOpen) {
        if (message != null && !authDialogOpen) transientMessage.value = message
    }
    CompendThemeLayer(uiState.value.appData.settings.defaultTemplate) {
        ThemedScreenBackground {
            CompendAppContent(
                LocalFocusManager.current, cameraAvailable, viewModel, uiState, cropBitmap, captureTargetBookId,
                pendingComposerBitmap, screenStack, captureSourceDialogOpen, permissionLauncher, galleryLauncher, transientMessage,
            )
        }
    }
}
