/*
 * Shows a legal document's body as a single full-width text block in the theme's primary colour,
 * at 14 sp and medium weight.
 */
package cn.fenririx.compend

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The body is displayed exactly as given, so any line breaks in it come through as written.
 */
internal class LegalDocumentBodyText(
    private val theme: CompendVisualTheme,
    private val body: String
) {
    @Composable
    operator fun invoke() {
        Text(
            text = body,
            color = theme.textPrimary,
            modifier = Modifier.fillMaxWidth(),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
