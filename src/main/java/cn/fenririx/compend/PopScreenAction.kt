package cn.fenririx.compend

import androidx.compose.runtime.MutableState

/**
 * Back callback that applies pop to the shared screenStack state.
 */
private class PopScreenAction(
    private val screenStack: MutableState<List<AppScreen>>
) : () -> Unit {
    override fun invoke() {
        pop(screenStack)
    }
}
