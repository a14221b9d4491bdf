/*
 * Declares only one constant, NONE, so every value is NONE.
 */
package cn.fenririx.compend

internal enum class BookLongPressWithoutMoveEffect {
    NONE
}
