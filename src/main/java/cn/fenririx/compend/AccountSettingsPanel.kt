/*
 * Shows the account section of the settings screen as rows in a Compose column, built from one
 * snapshot of the app state. SettingsModuleCatalog decides which modules appear from four flags:
 * guest, connecting, language and whether a nickname is set. Each module id then becomes either a
 * read-only info row or an action row. Login, register and logout actions hand off to the view
 * model, and ids without a branch draw nothing.
 */
package cn.fenririx.compend

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import cn.fenririx.compend.model.AppLanguage

@Composable
internal fun ColumnScope.accountSettingsPanel(
  language: AppLanguage,
  uiState: State<AppUiState>,
  viewModel: MainViewModel,
) {
  // Reading uiState.value inside the composable makes any state change recompose the panel, and
  // the row values below all come from this one snapshot.
  val state = uiState.value
  val session = state.session
  // Arguments: guest, connecting, language, has nickname
  SettingsModuleCatalog.accountModules(
    session == null || session.isGuest,
    state.isBusy && session == null,
    language,
    !session?.nickname.isNullOrBlank(),
  ).forEach { module ->
    when (module.id) {
      SettingsModuleId.ACCOUNT_STATUS ->
        SettingsInfoRow(
          module.title,
          when {
            // The connecting case must be tested before the guest case. With isBusy true and
            // session null, both conditions hold, and this order shows connecting rather than
            // guest.
            state.isBusy && session == null -> CompendText.accountStatusConnecting(language)
            session == null || session.isGuest -> CompendText.accountStatusGuest(language)
            else -> CompendText.accountStatusUser(language)
          },
        )
      // If there is no session, or the session has no email, this row falls back to the guest
      // status text.
      SettingsModuleId.ACCOUNT_EMAIL ->
        SettingsInfoRow(module.title, session?.email ?: CompendText.accountStatusGuest(language))
      SettingsModuleId.ACCOUNT_NICKNAME ->
        SettingsInfoRow(module.title, session?.nickname.orEmpty())
      // A missing session or a null balance both display as "0".
      SettingsModuleId.ACCOUNT_TOKEN_BALANCE ->
        SettingsInfoRow(module.title, session?.balance?.toString() ?: "0")
      SettingsModuleId.ACCOUNT_RECHARGE_LOCKED ->
        ThemedActionRow(module.title, module.subtitle, locked = true)
      SettingsModuleId.ACCOUNT_RECHARGE ->
        ThemedActionRow(module.title, module.subtitle)
      SettingsModuleId.ACCOUNT_LOGIN ->
        ThemedActionRow(module.title, onClick = OpenLoginAuthAction(viewModel))
      SettingsModuleId.ACCOUNT_REGISTER ->
        ThemedActionRow(module.title, onClick = OpenRegisterAuthAction(viewModel))
      SettingsModuleId.ACCOUNT_LOGOUT ->
        ThemedActionRow(module.title, destructive = true, onClick = { viewModel.logout() })
      else -> Unit
    }
  }
}
