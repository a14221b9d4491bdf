package cn.fenririx.compend

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

// Closes the capture source dialog and asks for the camera permission.
internal class CameraPermissionRequest(
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val captureSourceDialogOpen: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The dialog is closed before launching, so it is gone when the permission result comes back.
     */
    override fun invoke() {
        captureSourceDialogOpen.value = false
        permissionLauncher.launch(Manifest.permission.CAMERA)
    }
}
