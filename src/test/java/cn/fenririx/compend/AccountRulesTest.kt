/*
 * Table-style checks of two account rules, each comparing a list of expected booleans with the
 * same calls made in order.
 */
package cn.fenririx.compend

import cn.fenririx.compend.AuthSheetMode.LOGIN
import cn.fenririx.compend.AuthSheetMode.REGISTER
import cn.fenririx.compend.AuthSheetMode.VERIFY
import cn.fenririx.compend.CompendParityRules.canSubmitAuth
import cn.fenririx.compend.CompendParityRules.shouldSyncWalletSilently
import org.junit.Assert.assertEquals
import org.junit.Test

class AccountRulesTest {
    @Test
    fun silentWalletSyncIsThrottledAndNeverOverlaps() {
        val now = 1_000_000L
        fun sync(force: Boolean, inFlight: Boolean, last: Long?) = shouldSyncWalletSilently(force, inFlight, last, now)
        // Sync is allowed when it has never run or 10000 ms have passed, with 9999 still too soon.
        // A forced sync is allowed too, but no sync runs while one is in flight, even when forced.
        assertEquals(
            listOf(true, false, true, true, false, false),
            listOf(sync(false, false, null), sync(false, false, now - 9_999), sync(false, false, now - 10_000),
                sync(true, false, now), sync(true, true, null), sync(false, true, null)),
        )
    }

    @Test
    fun verifyCodeNeedsAChallengeAndARegisterCodeSixCharacters() {
        fun verify(pending: AuthSheetMode, code: String, challenge: Boolean = true) = canSubmitAuth(VERIFY, pending, "", "", code, challenge)
        // A verify code must be non-blank and needs a challenge. For a register code, "12345"
        // fails while " 123456 " passes, so the surrounding spaces are not counted. A login whose
        // third argument is blank is rejected.
        assertEquals(
            listOf(true, false, false, true, false, false),
            listOf(verify(LOGIN, "12"), verify(LOGIN, "  "), verify(LOGIN, "123456", challenge = false),
                verify(REGISTER, " 123456 "), verify(REGISTER, "12345"), canSubmitAuth(LOGIN, LOGIN, "  ", "pw", "", false)),
        )
    }
}
