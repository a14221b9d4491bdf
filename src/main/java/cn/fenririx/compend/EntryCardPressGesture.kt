/*
 * Holds the card's pressed flag true while a press gesture lasts.
 */
package cn.fenririx.compend

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

/**
 * 在按压手势中维持词条卡片的按下态，松开或取消后复位。
 */
internal suspend fun PressGestureScope.awaitEntryCardPress(isPressed: MutableState<Boolean>) {
    isPressed.value = true
    try {
        tryAwaitRelease()
    } finally {
        // Runs in finally, so cancellation also clears the flag.
        isPressed.value = false
    }
}
