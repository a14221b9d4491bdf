package cn.fenririx.compend

import androidx.compose.ui.geometry.Offset

/**
 * 词条卡片点击回调：播放点击反馈后打开词条。
 */
internal fun entryCardTapAction(
    playFeedback: (GameFeedbackCue) -> Unit,
    onOpen: () -> Unit,
): (Offset) -> Unit = {
    playFeedback(GameFeedbackCue.TAP)
    onOpen()
}
