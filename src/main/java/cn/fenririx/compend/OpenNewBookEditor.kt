/*
 * Pushes a book editor built with default arguments onto the shared screen stack.
 */
package cn.fenririx.compend

import androidx.compose.runtime.MutableState

class OpenNewBookEditor(
    private val screenStack: MutableState<List<AppScreen>>,
) : () -> Unit {
    override fun invoke() = push(screenStack, AppScreen.BookEditor())
}
