package cn.fenririx.compend

import androidx.compose.runtime.MutableState

/**
 * Private callback that calls pop on the shared screen stack, the same call PopScreenAction makes.
 */
private class PopScreenFromDialogAction(
    private val screenStack: MutableState<List<AppScreen>>
) : () -> Unit {
    override fun invoke() {
        pop(screenStack)
    }
}
