/*
 * Click callback that stores its module spec as the active legal module, so anything reading that
 * shared state sees the new selection.
 */
package cn.fenririx.compend

import androidx.compose.runtime.MutableState

internal class SelectLegalModuleAction(
    private val module: SettingsModuleSpec,
    private val activeLegalModule: MutableState<SettingsModuleSpec?>
) : () -> Unit {
    override fun invoke() {
        activeLegalModule.value = module
    }
}
