package cn.fenririx.compend

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class LaunchCoverGalleryAction(
    private val coverGalleryLauncher: ManagedActivityResultLauncher<String, Uri?>,
) : Function0<Unit> {

    override fun invoke() {
        // Accepts any image MIME type. The launcher's result may be a null Uri.
        coverGalleryLauncher.launch("image/*")
    }
}
