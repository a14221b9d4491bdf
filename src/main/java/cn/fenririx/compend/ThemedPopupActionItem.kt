/*
 * One popup action with a title and click handler, defaulting to a normal role and enabled.
 */
package cn.fenririx.compend

data class ThemedPopupActionItem(
    val title: String,
    val role: ThemedPopupActionRole = ThemedPopupActionRole.NORMAL,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
