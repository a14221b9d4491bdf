/*
 * Names the two secondary auth actions: resending a code or returning to credential entry.
 */
package cn.fenririx.compend

enum class AuthSecondaryAction {
    RESEND_CODE,
    BACK_TO_CREDENTIALS,
}
