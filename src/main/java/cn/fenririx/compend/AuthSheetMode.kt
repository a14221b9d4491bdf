package cn.fenririx.compend

/**
 * An exhaustive when must handle all three modes.
 */
internal enum class AuthSheetMode {
    LOGIN,
    REGISTER,
    VERIFY
}
