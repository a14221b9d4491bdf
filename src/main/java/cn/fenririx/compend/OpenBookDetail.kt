/*
 * Pushes a book detail screen for the given string onto the shared screen stack.
 */
package cn.fenririx.compend

import androidx.compose.runtime.MutableState

class OpenBookDetail(
    private val screenStack: MutableState<List<AppScreen>>,
) : (String) -> Unit {
    override fun invoke(it: String) = push(screenStack, AppScreen.BookDetail(it))
}
