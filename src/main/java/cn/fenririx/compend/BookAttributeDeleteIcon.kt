/*
 * Shows the rounded delete icon with a localized "delete" description for accessibility.
 */
package cn.fenririx.compend

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.fenririx.compend.model.AppLanguage

@Composable
internal fun BookAttributeDeleteIcon(
    language: AppLanguage,
) {
    // At 14dp with a Color.Unspecified tint, no tint filter is applied, so the vector draws in its
    // own colors.
    Icon(
        imageVector = Icons.Rounded.Delete,
        contentDescription = CompendText.commonDelete(language),
        modifier = Modifier.size(14.dp),
        tint = Color.Unspecified,
    )
}
