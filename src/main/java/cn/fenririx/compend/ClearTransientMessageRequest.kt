/*
 * Function object that dismisses the transient message by setting its holder to null.
 */
package cn.fenririx.compend

import androidx.compose.runtime.MutableState

internal class ClearTransientMessageRequest(
    private val transientMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        transientMessage.value = null
    }
}
