/*
 * Shows the first-run consent panel, which lists the two legal documents with agree and disagree
 * buttons or, while a document is open, shows only that document in place of the list. A single
 * remembered state holds the open document id. The actions behind the two view rows receive that
 * state so they can set it, and the close button or system back clears it. Agree hands control to
 * onAccept, and disagree runs the action built by FinishAppAction.
 */
package cn.fenririx.compend

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fenririx.compend.model.AppLanguage

/**
 * First-run consent: the terms and privacy policy open in-app; agree calls onAccept, disagree
 * closes the app.
 */
@Composable
fun FirstRunLegalConsentScreen(language: AppLanguage, onAccept: () -> Unit) {
    val theme = LocalCompendTheme.current
    // Holds the id of the open document, or null for the consent list; remember keeps it across
    // recompositions but not across a configuration change.
    val activeLegalModule = remember { mutableStateOf<SettingsModuleId?>(null) }
    val finishApp = FinishAppAction(LocalContext.current)
    // Read once per composition, so the back handler and the branch below always agree on the same
    // value.
    val document = activeLegalModule.value
    // Back is only intercepted while a document is open; on the consent list, system back falls
    // through to whatever handles it further up.
    BackHandler(enabled = document != null) { activeLegalModule.value = null }
    Box(Modifier.fillMaxSize().padding(20.dp), contentAlignment = Alignment.Center) {
        ThemedPanel {
            if (document != null) {
                Text(LegalDocumentContent.title(document, language), color = theme.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // With fill = false, a short document lets the column shrink to its text, while a
                // long one takes the room left after the title and close button and scrolls.
                Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                    // The result of LegalDocumentBodyText is invoked at once with ().
                    LegalDocumentBodyText(theme, LegalDocumentContent.body(document, language))()
                }
                ThemedTopBarTextButton(CompendText.commonClose(language), modifier = Modifier.fillMaxWidth()) { activeLegalModule.value = null }
            } else {
                Text(CompendText.firstRunLegalTitle(language), color = theme.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(CompendText.firstRunLegalDescription(language), color = theme.textSecondary, fontSize = 14.sp)
                ThemedActionRow(CompendText.firstRunViewTerms(language), onClick = OpenTermsOfServiceAction(activeLegalModule))
                ThemedActionRow(CompendText.firstRunViewPrivacy(language), onClick = OpenPrivacyPolicyAction(activeLegalModule))
                Text(CompendText.firstRunLegalAgreement(language), color = theme.textMuted, fontSize = 12.sp)
                ThemedTopBarTextButton(
                    CompendText.firstRunAgree(language),
                    feedbackCue = GameFeedbackCue.CONFIRM,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onAccept,
                )
                // align with CenterHorizontally is only available in a column scope, so
                // ThemedPanel's content runs as a column.
                TextButton(onClick = finishApp, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                    // The label's result is called with the button's RowScope passed as this.
                    FirstRunDisagreeLabel(language)(this)
                }
            }
        }
    }
}
