/*
 * Drives the account flows in settings through the real MainActivity against the shared stub
 * server. It covers registering and logging in with an emailed code, logging out to a new guest
 * session, auth error messages, and the code step's resend and back actions. It also covers the
 * balance refresh on resume and how server failures turn into text. Each test agrees to the terms,
 * opens settings, types into fields found by their label and clicks buttons found by their text.
 * Codes are read straight from the stub server. The helpers depend on order: credentials submits
 * the form, and verify waits for the code field, then for the auth dialog to close.
 */
package cn.fenririx.compend

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import cn.fenririx.compend.AuthSheetMode.LOGIN
import cn.fenririx.compend.AuthSheetMode.REGISTER
import cn.fenririx.compend.AuthSheetMode.VERIFY
import cn.fenririx.compend.CompendText as T
import cn.fenririx.compend.model.AppLanguage.EN
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The fixed 360 by 780 dp screen gives the same layout on every run, so the same rows need
 * scrolling each time.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class AccountTest {
    /**
     * Touching the server here starts it and sets compend.apiBaseUrl before the rule below
     * launches MainActivity, because init blocks and property initializers run in declaration
     * order.
     */
    init { TestServer.server }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so every use goes through TestServer's single lazy instance.
     */
    private val server get() = TestServer.server
    /**
     * Titles come from the guest catalog itself, so the test keeps working if their wording
     * changes.
     */
    private val rows = SettingsModuleCatalog.accountModules(isGuest = true, language = EN).map { it.title } // status, balance, locked, login, register
    /**
     * Eight characters of a random UUID give each run a fresh address, so registrations on the
     * shared server never clash with earlier ones.
     */
    private fun newEmail() = "u${UUID.randomUUID().toString().take(8)}@example.com"
    /**
     * Read anew on each access; the !! fails the test if no session exists yet, so tests use it
     * only after agreeAndOpenShelf.
     */
    private val session get() = rule.viewModel.uiState.value.session!!

    private fun openSettings() {
        rule.agreeAndOpenShelf()
        rule.clickText(T.settingsTitle(EN))
    }

    private fun row(title: String) {
        // Rows below the fold must be scrolled into view before they can be clicked.
        rule.node(title).performScrollTo().performClick()
        rule.waitForIdle()
    }

    private fun type(label: String, text: String) {
        // Waits for the label to appear before the field is searched for.
        rule.node(label)
        // Targets the editable node whose text includes the label and replaces its whole content,
        // so earlier input never lingers.
        rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    }

    /**
     * Fills the email and a fixed password, and the nickname only when one is given, then presses
     * submit.
     */
    private fun credentials(email: String, nickname: String? = null) {
        type(T.accountEmail(EN), email)
        type(T.accountPassword(EN), "secret1")
        nickname?.let { type(T.accountNicknameOptional(EN), it) }
        rule.clickText(T.authSubmitTitle(EN, LOGIN))
    }

    private fun verify(email: String, mode: AuthSheetMode) {
        rule.node(T.accountVerificationCode(EN)) // the code step shows once the server has sent the code
        // The stub server reports the code it sent to this address; the !! fails here if none was
        // sent.
        type(T.accountVerificationCode(EN), server.codeFor(email)!!)
        rule.clickText(T.authSubmitTitle(EN, VERIFY, mode))
        // Success is judged by the view model closing the auth dialog, not by any on-screen text.
        rule.await { !rule.viewModel.uiState.value.authDialogOpen }
    }

    @Test
    fun registerWithCodeThenLogOutToGuestAndLogIn() {
        val email = newEmail()
        openSettings()
        rule.node(T.accountStatusGuest(EN))
        row(rows[4])
        credentials(email, nickname = "Link")
        verify(email, REGISTER)
        // Email, nickname and the session's balance must all show once registration succeeds.
        rule.node(email); rule.node("Link"); rule.node(session.balance.toString())
        assertFalse(session.isGuest)
        assertEquals(listOf(email, "Link"), listOf(session.email, session.nickname))
        val userToken = session.token

        // The last row of the signed-in catalog logs out, after which the view model must fall
        // back to a guest session.
        row(SettingsModuleCatalog.accountModules(isGuest = false, language = EN).last().title)
        rule.await { session.isGuest }
        // Only a node that both shows Done and is clickable is pressed.
        rule.onNode(hasText(T.commonDone(EN)) and hasClickAction()).performClick()
        rule.node(T.accountStatusGuest(EN))
        // Logging out must give a new guest token rather than keep the user's.
        assertNotEquals(userToken, session.token)

        row(rows[3])
        type(T.accountEmail(EN), email)
        type(T.accountPassword(EN), "wrong1")
        rule.clickText(T.authSubmitTitle(EN, LOGIN))
        // A wrong password shows the server's message and keeps the form open, so the same form is
        // then resubmitted with the right password.
        rule.node("Wrong email or password.")
        credentials(email)
        // Logging in also needs an emailed code, verified in LOGIN mode.
        verify(email, LOGIN)
        rule.node(email)
        assertEquals(email, session.email)
    }

    @Test
    fun authErrorsShowAndTheCodeStepResendsOrGoesBack() {
        val taken = newEmail()
        // Registers this address directly through ServerApi, bypassing the UI, so the form below
        // meets an address that is already taken.
        runBlocking { ServerApi(server.baseUrl).run { verifyRegister(startRegister(taken, "pw", null).challenge!!.challengeId, server.codeFor(taken)) } }
        openSettings()
        row(rows[4])
        // With the form still empty, submit is disabled.
        rule.node(T.authSubmitTitle(EN, REGISTER)).assertIsNotEnabled()
        credentials(taken)
        rule.node(T.emailAlreadyRegistered(EN))

        val email = newEmail()
        // Only the email is replaced; the password typed by credentials stays in its field.
        type(T.accountEmail(EN), email)
        rule.clickText(T.authSubmitTitle(EN, REGISTER))
        rule.node(T.accountVerificationCode(EN))
        val first = server.codeFor(email)!!
        val submit = T.authSubmitTitle(EN, VERIFY, REGISTER)
        type(T.accountVerificationCode(EN), first.take(5))
        // Five characters keep submit disabled, while the six below enable it.
        rule.node(submit).assertIsNotEnabled()
        // A six-digit code that surely differs from the real one: all zeros, or all ones when the
        // real code is all zeros.
        type(T.accountVerificationCode(EN), if (first == "000000") "111111" else "000000")
        rule.node(submit).assertIsEnabled()
        rule.clickText(submit)
        rule.node("The verification code is wrong.")

        rule.clickText(T.accountResendCode(EN))
        rule.node(T.accountCodeResent(EN))
        // Resending must issue a different code, so the first one is no longer valid.
        assertNotEquals(first, server.codeFor(email))
        rule.clickText(T.accountBackToRegister(EN))
        // Going back must return to the register form with the typed email still filled in.
        rule.node(T.authTitle(EN, REGISTER)); rule.node(email)
        rule.clickText(T.authSubmitTitle(EN, REGISTER))
        // verify reads whatever code the server sent last, which is the one from this new
        // submission.
        verify(email, REGISTER)
        assertEquals(email, session.email)
    }

    @Test
    fun balanceIsRefreshedWhenTheAppResumes() {
        openSettings()
        // Changes the balance only on the server, so the UI can show it only after fetching it
        // again.
        server.setBalance(1234, session.token)
        // Stepping down to STARTED and back to RESUMED pauses and resumes the activity; the resume
        // must trigger the refresh.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.node("1234")
    }

    @Test
    fun serverErrorsBecomeMessages() {
        rule.agreeAndOpenShelf()
        val vm = rule.viewModel
        val stub = ServerApi(server.baseUrl)
        // An unknown token gets a 401 from the stub, thrown as an ApiException; the message shown
        // for it mentions expiry.
        val expired = runCatching { runBlocking { stub.getWallet("no-such-token") } }.exceptionOrNull() as ApiException
        assertEquals(401, expired.statusCode)
        assertTrue(vm.errorText(expired).contains("expired"))
        // For a 402 the server's own message is shown unchanged.
        assertEquals("Insufficient token balance.", vm.errorText(ApiException(402, "Insufficient token balance.")))
        // A gateway's HTML error page still gives its status, not a JSON parse failure.
        val gateway = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // Every path answers 502 with an HTML body; a length of 0 in sendResponseHeaders means
            // a chunked body of any length.
            createContext("/") { it.sendResponseHeaders(502, 0); it.responseBody.use { b -> b.write("<html>Bad Gateway</html>".toByteArray()) } }
            start()
        }
        try {
            // The gateway was bound to port 0, so the port it was given is read back from its
            // address.
            val failure = runCatching { runBlocking { ServerApi("http://${gateway.address.hostString}:${gateway.address.port}").getWallet("t") } }.exceptionOrNull()
            assertEquals(502, (failure as? ApiException)?.statusCode)
            // Without a JSON message the text falls back to the bare status.
            assertEquals("HTTP 502", vm.errorText(failure!!))
        } finally {
            // Stopped in finally so that a failed assertion does not leave the port bound.
            gateway.stop(0)
        }
    }
}
