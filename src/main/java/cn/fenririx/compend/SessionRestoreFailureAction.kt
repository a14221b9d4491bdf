/*
 * Two choices for handling a failed session restore attempt.
 */
package cn.fenririx.compend

enum class SessionRestoreFailureAction {
    ENTER_GUEST,
    TRY_WALLET_THEN_GUEST
}
