/*
 * Writes each edited book name straight into the shared name state, with no trimming or
 * validation.
 */
package cn.fenririx.compend

import androidx.compose.runtime.MutableState

internal class BookEditorNameChangeHandler(
    private val nameState: MutableState<String>,
) : Function1<String, Unit> {

    override fun invoke(value: String) {
        nameState.value = value
    }
}
