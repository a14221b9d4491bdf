/*
 * Passes a two-argument progress callback straight into two Compose states, storing the completed
 * and total counts exactly as given.
 */
package cn.fenririx.compend

import androidx.compose.runtime.MutableState

internal class BackfillProgressUpdater(
    private val completedCountState: MutableState<Int>,
    private val totalCountState: MutableState<Int>,
) : Function2<Int, Int, Unit> {

    override fun invoke(completed: Int, total: Int) {
        completedCountState.value = completed
        totalCountState.value = total
    }
}
