package cn.fenririx.compend

import androidx.compose.runtime.MutableState

/**
 * Callback that hands the shared screen-stack state to pop.
 */
class PopScreenAction(
    private val screenStack: MutableState<List<AppScreen>>,
) : () -> Unit {
    override fun invoke() = pop(screenStack)
}
