/*
 * Renders the about-section rows of a settings column, choosing a row style and click behaviour
 * for each module the catalog returns for the current language. The ICP record becomes a small,
 * centred, muted caption with no click. Support and account deletion become rows that open
 * external pages through the context. Legal documents become rows that write their spec into the
 * caller's shared legal-module state. Any other module becomes a row that pushes a summary status
 * message through the view model.
 */
package cn.fenririx.compend

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenririx.compend.model.AppLanguage

/**
 * activeLegalModule belongs to the caller, and this class only writes to it through
 * SelectLegalModuleAction; the view model is only used to push status messages.
 */
internal class AboutModulesContent(
    private val language: AppLanguage,
    private val theme: CompendVisualTheme,
    private val context: Context,
    private val activeLegalModule: MutableState<SettingsModuleSpec?>,
    private val viewModel: MainViewModel
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Rows appear in the order that aboutModules returns them for this language.
        SettingsModuleCatalog.aboutModules(language).forEach { module ->
            when (module.id) {
                // Text only, with no click handler, so this entry cannot be tapped.
                SettingsModuleId.ICP_RECORD -> {
                    Text(
                        text = module.title,
                        color = theme.textMuted,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 2.dp),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center
                    )
                }

                SettingsModuleId.TECHNICAL_SUPPORT -> {
                    ThemedActionRow(
                        title = module.title,
                        onClick = OpenSupportPageAction(context)
                    )
                }

                SettingsModuleId.DELETE_ACCOUNT -> {
                    ThemedActionRow(
                        title = module.title,
                        onClick = OpenDeleteAccountPageAction(context)
                    )
                }

                else -> {
                    // Ids not matched above land here: legal documents open inside the app, and
                    // any other module only shows a status message.
                    if (LegalDocumentContent.isLegalDocument(module.id)) {
                        // Keyed on module, so the same action instance is kept across
                        // recompositions until the module changes.
                        val onClick = remember(module) { SelectLegalModuleAction(module, activeLegalModule) }
                        ThemedActionRow(
                            title = module.title,
                            onClick = onClick
                        )
                    } else {
                        ThemedActionRow(
                            title = module.title,
                            onClick = ShowLegalSummaryStatusAction(viewModel, language, module)
                        )
                    }
                }
            }
        }
    }

}
