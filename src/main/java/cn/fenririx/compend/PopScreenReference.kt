/*
 * Same step as PopScreen: hands the shared screen stack to pop, taking no arguments.
 */
package cn.fenririx.compend

import androidx.compose.runtime.MutableState

class PopScreenReference(
    private val screenStack: MutableState<List<AppScreen>>,
) : () -> Unit {
    override fun invoke() = pop(screenStack)
}
