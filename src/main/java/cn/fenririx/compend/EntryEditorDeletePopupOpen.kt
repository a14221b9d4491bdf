/*
 * Factory that returns a fresh false flag for the delete popup.
 */
package cn.fenririx.compend

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val EntryEditorDeletePopupOpen: () -> MutableState<Boolean> = { mutableStateOf(false) }
