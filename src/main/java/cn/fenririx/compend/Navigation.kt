/*
 * Small helpers that change shared UI state: a screen stack held as a list that is replaced whole
 * on each push or pop, and the pair of states that open the capture source popup.
 */
package cn.fenririx.compend

import androidx.compose.runtime.MutableState

internal fun push(screenStack: MutableState<List<AppScreen>>, screen: AppScreen) {
    // Assigns a new list instead of changing the old one, so the state sees a new value and
    // recomposition follows.
    screenStack.value = screenStack.value + screen
}

/**
 * Never removes the last screen: rendering reads the stack's last element.
 */
internal fun pop(screenStack: MutableState<List<AppScreen>>) {
    if (screenStack.value.size > 1) screenStack.value = screenStack.value.dropLast(1)
}

/**
 * Opens the capture source popup; the picked image goes to bookId (null: no target book).
 */
internal fun openCapture(
    captureTargetBookId: MutableState<String?>,
    captureSourceDialogOpen: MutableState<Boolean>,
    bookId: String?,
) {
    captureTargetBookId.value = bookId
    captureSourceDialogOpen.value = true
}
