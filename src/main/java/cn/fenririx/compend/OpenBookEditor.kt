/*
 * Pushes a book editor screen for the given string onto the shared screen stack.
 */
package cn.fenririx.compend

import androidx.compose.runtime.MutableState

class OpenBookEditor(
    private val screenStack: MutableState<List<AppScreen>>,
) : (String) -> Unit {
    override fun invoke(it: String) = push(screenStack, AppScreen.BookEditor(it))
}
