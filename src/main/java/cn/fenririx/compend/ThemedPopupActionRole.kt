/*
 * Classifies popup actions as normal, cancel or destructive.
 */
package cn.fenririx.compend

enum class ThemedPopupActionRole {
    NORMAL,
    CANCEL,
    DESTRUCTIVE,
}
