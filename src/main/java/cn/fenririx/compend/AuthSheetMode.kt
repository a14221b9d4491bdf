/*
 * Declares three modes, LOGIN, REGISTER and VERIFY, carrying no data.
 */
package cn.fenririx.compend

enum class AuthSheetMode {
    LOGIN,
    REGISTER,
    VERIFY
}
