/*
 * Single-constant enum, so global messages only ever present as themed popups.
 */
package cn.fenririx.compend

enum class GlobalMessagePresentation {
    THEMED_POPUP,
}
