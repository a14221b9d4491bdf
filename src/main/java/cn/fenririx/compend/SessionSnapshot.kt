/*
 * Immutable record of a session's token, account details, balance and guest flag.
 */
package cn.fenririx.compend

data class SessionSnapshot(
    val token: String,
    val email: String?,
    val nickname: String?,
    val balance: Long,
    val accountKey: String,
    val isGuest: Boolean
)
