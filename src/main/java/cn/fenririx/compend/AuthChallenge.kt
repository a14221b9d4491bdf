/*
 * Holds a challenge's id, optional email, expiry string and resend delay in seconds.
 */
package cn.fenririx.compend

data class AuthChallenge(
    val challengeId: String,
    val email: String?,
    val expiresAt: String,
    val resendAfterSeconds: Int,
)
