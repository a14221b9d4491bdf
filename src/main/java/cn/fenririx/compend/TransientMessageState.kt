/*
 * Creates observable state for a transient message, starting as null, meaning none is shown.
 */
package cn.fenririx.compend

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * 瞬时提示消息的初始状态（为空）。
 */
internal fun transientMessageState(): MutableState<String?> {
    return mutableStateOf<String?>(null)
}
