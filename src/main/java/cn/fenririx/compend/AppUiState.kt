package cn.fenririx.compend

import cn.fenririx.compend.model.AppData
import cn.fenririx.compend.model.AppLanguage
import java.time.Instant

/**
 * Each default instance builds appData with a new unnamed book (a random id, the current time and
 * the system language's name), so two default states are never equal.
 */
data class AppUiState(
    val isInitialized: Boolean = false,
    val isBusy: Boolean = false,
    val legalTermsAccepted: Boolean = false,
    val appData: AppData = AppData.bootstrap(
        unnamedBookName = CompendParityRules.localizedUnnamedBookName(AppLanguage.defaultForSystem()),
        nowIso = Instant.now().toString(),
    ),
    val session: SessionSnapshot? = null,
    val emailInput: String = "",
    val passwordInput: String = "",
    val nicknameInput: String = "",
    val codeInput: String = "",
    val authSheetMode: AuthSheetMode = AuthSheetMode.LOGIN,
    val authDialogOpen: Boolean = false,
    val pendingChallenge: AuthChallenge? = null,
    val pendingVerificationMode: AuthSheetMode = AuthSheetMode.LOGIN,
    val errorMessage: String? = null,
    val statusMessage: String? = null,
)
