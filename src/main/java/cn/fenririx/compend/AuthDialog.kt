/*
 * Shows the sign-in sheet as a centred panel over a dimmed backdrop. Everything comes from
 * AppUiState and goes back to MainViewModel: each field shows one input string from the state and
 * sends edits to the matching update method. The sheet mode (login, register or verify) picks the
 * title, hint, fields, submit call and secondary actions. CompendParityRules decides whether
 * submit is enabled and which secondary actions appear. Status and error messages from the state
 * are shown under the fields, and isBusy swaps the submit label and blocks the submit and resend
 * actions while a request is running.
 */
package cn.fenririx.compend

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The login / register / verify-code sheet, bound to the view model's auth inputs.
 */
@Composable
fun AuthDialog(uiState: AppUiState, viewModel: MainViewModel) {
    val theme = LocalCompendTheme.current
    val language = uiState.appData.settings.language
    val mode = uiState.authSheetMode
    // The sheet takes the system back gesture while it is composed, so back closes the sheet
    // rather than leaving the screen behind it.
    BackHandler { viewModel.closeAuth() }
    // The black backdrop at 58% alpha fills the screen under the panel and dims whatever is behind
    // it.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.58f)), contentAlignment = Alignment.Center) {
        // The scroll modifier comes after the horizontal padding, so the panel scrolls when its
        // content is taller than the space it has.
        ThemedPanel(Modifier.padding(horizontal = 24.dp).verticalScroll(rememberScrollState()), cornerRadius = 18) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title takes weight 1f, which pushes the close button to the end of the row.
                Text(CompendText.authTitle(language, mode), Modifier.weight(1f), color = theme.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                ThemedTopBarTextButton(CompendText.commonClose(language), onClick = viewModel::closeAuth)
            }
            Text(
                if (mode == AuthSheetMode.VERIFY) CompendText.accountAuthCodeTip(language) else CompendText.accountAuthTip(language),
                color = theme.textMuted,
                fontSize = 13.sp,
            )
            // VERIFY shows only the code field. LOGIN shows email and password, and REGISTER adds
            // the optional nickname. Switching modes keeps the other inputs in the state without
            // showing them.
            if (mode == AuthSheetMode.VERIFY) {
                AuthField(CompendText.accountVerificationCode(language), CompendText.accountVerificationCodePlaceholder(language), uiState.codeInput, KeyboardType.Number, viewModel::updateCode)
            } else {
                AuthField(CompendText.accountEmail(language), CompendText.accountEmailPlaceholder(language), uiState.emailInput, KeyboardType.Email, viewModel::updateEmail)
                AuthField(CompendText.accountPassword(language), CompendText.accountPasswordPlaceholder(language), uiState.passwordInput, KeyboardType.Password, viewModel::updatePassword)
                if (mode == AuthSheetMode.REGISTER) {
                    AuthField(CompendText.accountNicknameOptional(language), CompendText.accountNicknamePlaceholder(language), uiState.nicknameInput, KeyboardType.Text, viewModel::updateNickname)
                }
            }
            // Both messages can be shown at once: the status line comes first and the error line
            // is in the danger colour below it.
            uiState.statusMessage?.let { Text(it, color = theme.textSecondary, fontSize = 13.sp) }
            uiState.errorMessage?.let { Text(it, color = theme.dangerColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
            // The rule also gets pendingVerificationMode and whether a challenge is pending, so it
            // can decide the verify step by more than the typed code.
            val canSubmit = CompendParityRules.canSubmitAuth(
                mode = mode,
                pendingVerificationMode = uiState.pendingVerificationMode,
                email = uiState.emailInput,
                password = uiState.passwordInput,
                verificationCode = uiState.codeInput,
                hasPendingChallenge = uiState.pendingChallenge != null,
            )
            // The label falls back to the connecting text while busy. The button is enabled only
            // when the rule allows submit and no request is running.
            ThemedTopBarTextButton(
                if (uiState.isBusy) CompendText.accountConnecting(language) else CompendText.authSubmitTitle(language, mode, uiState.pendingVerificationMode),
                enabled = canSubmit && !uiState.isBusy,
                feedbackCue = GameFeedbackCue.CONFIRM,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The submit call is chosen by the sheet mode, not by the label, so a VERIFY
                // submit always goes to submitVerifyCode.
                when (mode) {
                    AuthSheetMode.LOGIN -> viewModel.submitLogin()
                    AuthSheetMode.REGISTER -> viewModel.submitRegister()
                    AuthSheetMode.VERIFY -> viewModel.submitVerifyCode()
                }
            }
            CompendParityRules.authSecondaryActions(mode).forEach { action ->
                when (action) {
                    // Resend is locked while busy, so it cannot be sent again while a request is
                    // still running.
                    AuthSecondaryAction.RESEND_CODE ->
                        ThemedActionRow(CompendText.accountResendCode(language), locked = uiState.isBusy, onClick = viewModel::resendVerificationCode)
                    // Back-to-credentials is never locked. Its label names the step it returns to:
                    // the register form when the pending verification came from registering,
                    // otherwise the password form.
                    AuthSecondaryAction.BACK_TO_CREDENTIALS -> ThemedActionRow(
                        if (uiState.pendingVerificationMode == AuthSheetMode.REGISTER) CompendText.accountBackToRegister(language) else CompendText.accountBackToPassword(language),
                        onClick = viewModel::backToAuthCredentials,
                    )
                }
            }
        }
    }
}

@Composable
private fun AuthField(label: String, placeholder: String, value: String, keyboardType: KeyboardType, onValueChange: (String) -> Unit) {
    val theme = LocalCompendTheme.current
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        singleLine = true,
        visualTransformation = if (keyboardType == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = theme.textPrimary,
            unfocusedTextColor = theme.textPrimary,
            focusedContainerColor = theme.inputFill,
            unfocusedContainerColor = theme.inputFill,
            focusedBorderColor = theme.inputStroke,
            unfocusedBorderColor = theme.inputStroke.copy(alpha = 0.6f),
            focusedLabelColor = theme.textSecondary,
            unfocusedLabelColor = theme.textMuted,
            focusedPlaceholderColor = theme.textMuted,
            unfocusedPlaceholderColor = theme.textMuted,
            cursorColor = theme.textPrimary,
        ),
    )
}
