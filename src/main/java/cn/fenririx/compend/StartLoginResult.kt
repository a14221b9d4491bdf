/*
 * Holds what starting a login yields; both fields are nullable and default to null.
 */
package cn.fenririx.compend

data class StartLoginResult(
    val challenge: AuthChallenge? = null,
    val immediateSession: SessionSnapshot? = null,
)
