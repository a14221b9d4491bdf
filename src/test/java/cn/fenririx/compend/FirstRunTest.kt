package cn.fenririx.compend

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    init { TestServer.server }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun agreeStoresAcceptanceAndStartsGuestSession() {
        rule.node("Terms & Privacy")
        rule.agreeAndOpenShelf()
        val state = rule.viewModel.uiState.value
        assertTrue(state.legalTermsAccepted)
        assertTrue(state.session!!.isGuest)
        assertEquals(TestServer.server.balanceOf(state.session!!.token), state.session!!.balance)
    }
}
