/*
 * Pushes the Settings screen value, which takes no arguments, onto the shared screen stack.
 */
package cn.fenririx.compend

import androidx.compose.runtime.MutableState

class OpenSettings(
    private val screenStack: MutableState<List<AppScreen>>,
) : () -> Unit {
    override fun invoke() = push(screenStack, AppScreen.Settings)
}
