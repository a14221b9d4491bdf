package cn.fenririx.compend

import androidx.compose.runtime.MutableState

/**
 * Callback that takes an entry id and passes an EntryDetail screen for it to push on the shared
 * screen stack.
 */
internal class PushEntryDetailAction(
    private val screenStack: MutableState<List<AppScreen>>
) : (String) -> Unit {
    override fun invoke(entryId: String) {
        push(screenStack, AppScreen.EntryDetail(entryId))
    }
}
