package cn.fenririx.compend

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

// Closes the capture source dialog and opens the image picker.
internal class GalleryPickRequest(
    private val galleryLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val captureSourceDialogOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        captureSourceDialogOpen.value = false
        galleryLauncher.launch("image/*")
    }
}
