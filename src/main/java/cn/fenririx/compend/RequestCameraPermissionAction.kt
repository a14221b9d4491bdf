/*
 * Asks for the CAMERA runtime permission through the given launcher; the granted Boolean is
 * delivered to that launcher's result callback.
 */
package cn.fenririx.compend

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher

internal class RequestCameraPermissionAction(
    private val coverPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) : Function0<Unit> {

    override fun invoke() {
        coverPermissionLauncher.launch(Manifest.permission.CAMERA)
    }
}
