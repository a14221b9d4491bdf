/*
 * Creates a new Compose string state holding an empty string on each call.
 */
package cn.fenririx.compend

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object BookDetailQueryInitializer : Function0<MutableState<String>> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
