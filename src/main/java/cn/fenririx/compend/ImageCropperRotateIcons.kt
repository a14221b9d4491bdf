/*
 * Provides left and right rotate icons as composable lambdas drawn at 20 dp; both use
 * auto-mirrored vectors, so they flip in right-to-left layouts.
 */
package cn.fenririx.compend

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.RotateLeft
import androidx.compose.material.icons.automirrored.rounded.RotateRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val rotateLeftIcon: @Composable () -> Unit = @Composable {
    // A null contentDescription leaves the icon unlabeled for accessibility services.
    Icon(
        imageVector = Icons.AutoMirrored.Rounded.RotateLeft,
        contentDescription = null,
        modifier = Modifier.size(20.dp)
    )
}
internal val rotateRightIcon: @Composable () -> Unit = @Composable {
    // Same setup as the left icon, differing only in the vector drawn.
    Icon(
        imageVector = Icons.AutoMirrored.Rounded.RotateRight,
        contentDescription = null,
        modifier = Modifier.size(20.dp)
    )
}
