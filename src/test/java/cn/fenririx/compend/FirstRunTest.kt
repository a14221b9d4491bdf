/*
 * Covers consent and session start-up. The legal documents open inside the app, and agreeing
 * stores acceptance in SessionStore and starts a guest session whose balance matches the stub
 * server. Disagreeing finishes the activity with nothing stored. restartApp relaunches the
 * activity so later launches rely on what SessionStore kept: consent is skipped, the saved token
 * is restored, and a stale token is replaced with a new guest session.
 */
package cn.fenririx.compend

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import cn.fenririx.compend.model.AppLanguage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    init { TestServer.server }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val en = AppLanguage.EN
    private val title = CompendText.firstRunLegalTitle(en)

    @Test
    fun documentsOpenInAppThenAgreeStoresAcceptanceAndStartsGuestSession() {
        rule.clickText(CompendText.firstRunViewTerms(en))
        rule.node(LegalDocumentContent.title(SettingsModuleId.TERMS_OF_SERVICE, en))
        rule.clickText(CompendText.commonClose(en))
        rule.clickText(CompendText.firstRunViewPrivacy(en))
        rule.node(LegalDocumentContent.title(SettingsModuleId.PRIVACY_POLICY, en))
        // Back closes the document, not the app.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.node(title)
        assertFalse(rule.activity.isFinishing)
        rule.agreeAndOpenShelf()
        val state = rule.viewModel.uiState.value
        // Acceptance is held both in the UI state and in SessionStore.
        assertTrue(state.legalTermsAccepted && SessionStore(rule.activity).hasAcceptedLegalTerms())
        assertTrue(state.session!!.isGuest)
        assertEquals(TestServer.server.balanceOf(state.session!!.token), state.session!!.balance)
    }

    @Test
    fun disagreeClosesTheAppWithoutAcceptingOrASession() {
        // The view model is read before Disagree so the same instance can be inspected after the
        // activity starts finishing.
        val viewModel = rule.viewModel
        rule.clickText(CompendText.firstRunDisagree(en))
        assertTrue(rule.activity.isFinishing)
        assertFalse(SessionStore(rule.activity).hasAcceptedLegalTerms())
        assertNull(viewModel.uiState.value.session)
    }

    @Test
    fun laterLaunchSkipsConsentAndShowsSplashUntilTheSessionIsRestored() {
        rule.agreeAndOpenShelf()
        val token = rule.viewModel.uiState.value.session!!.token
        // Holding the stub's lock keeps the restore waiting, so the splash stays up.
        synchronized(TestServer.server) {
            rule.restartApp()
            rule.node(CompendText.accountConnecting(en))
            // On a later launch the consent title never appears.
            assertTrue(rule.onAllNodesWithText(title).fetchSemanticsNodes().isEmpty())
        }
        rule.node(CompendText.captureButton(en))
        // Once the lock is released the shelf appears with the same token restored.
        assertEquals(token, rule.viewModel.uiState.value.session!!.token)
    }

    @Test
    fun staleStoredTokenFallsBackToANewGuestSession() {
        rule.agreeAndOpenShelf()
        SessionStore(rule.activity).writeToken("stale")
        rule.restartApp()
        rule.node(CompendText.captureButton(en))
        val state = rule.viewModel.uiState.value
        // The stale token is replaced by a new guest token rather than kept.
        assertTrue(state.session!!.isGuest && state.session!!.token != "stale")
        assertEquals(state.session!!.token, SessionStore(rule.activity).readToken())
        // The fallback raises no error message.
        assertNull(state.errorMessage)
    }
}
