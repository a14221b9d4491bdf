/*
 * Pushes an entry editor screen built from the given string onto the shared stack.
 */
package cn.fenririx.compend

import androidx.compose.runtime.MutableState

class OpenEntryEditor(
    private val screenStack: MutableState<List<AppScreen>>,
) : (String) -> Unit {
    override fun invoke(it: String) = push(screenStack, AppScreen.EntryEditor(it))
}
