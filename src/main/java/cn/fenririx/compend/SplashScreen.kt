/*
 * Draws a centred loading screen: the product name, a small spinner in the theme's capture ring
 * colour and a localized connecting message, stacked in one column. It holds no state; everything
 * comes from the language argument, the theme and ProductRegistry.
 */
package cn.fenririx.compend

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenririx.compend.model.AppLanguage

/**
 * Shown while the session is being restored, until the view model reports isInitialized.
 */
@Composable
fun SplashScreen(language: AppLanguage) {
    val theme = LocalCompendTheme.current
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The name comes from ProductRegistry and not from the language, so it reads the same in
        // every language.
        Text(ProductRegistry.compend.displayName, color = theme.textPrimary, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        CircularProgressIndicator(modifier = Modifier.padding(top = 24.dp).size(28.dp), color = theme.captureRing, strokeWidth = 2.5.dp)
        Text(CompendText.accountConnecting(language), modifier = Modifier.padding(top = 12.dp), color = theme.textMuted, fontSize = 13.sp)
    }
}
