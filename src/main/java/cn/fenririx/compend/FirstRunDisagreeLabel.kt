/*
 * Draws the localized first-run "disagree" label in bold, using the muted text colour of the theme
 * provided through the composition.
 */
package cn.fenririx.compend

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import cn.fenririx.compend.model.AppLanguage

internal class FirstRunDisagreeLabel(
    private val language: AppLanguage
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The colour comes from LocalCompendTheme.current rather than a passed-in theme, so it
        // follows whatever theme the enclosing composition provides.
        Text(
            CompendText.firstRunDisagree(language),
            color = LocalCompendTheme.current.textMuted,
            fontWeight = FontWeight.Bold
        )
    }
}
