/*
 * Runs a popup action: it plays the feedback cue CompendParityRules picks for the action's role,
 * then calls onClick.
 */
package cn.fenririx.compend

internal class PopupActionInvoker(
    private val playFeedback: (GameFeedbackCue) -> Unit,
    private val action: ThemedPopupActionItem,
) : () -> Unit {
    override fun invoke() {
        playFeedback(CompendParityRules.popupFeedbackCue(action.role))
        action.onClick()
    }
}
