package cn.fenririx.compend

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Suspends while tap detection runs in this pointer-input scope, and clears focus through the
 * focus manager on every tap.
 */
private suspend fun PointerInputScope.detectTapToClearFocus(focusManager: FocusManager) {
    detectTapGestures(onTap = { focusManager.clearFocus() })
}
