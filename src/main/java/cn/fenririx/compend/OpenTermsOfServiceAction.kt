/*
 * Click callback that sets the caller's active legal-module state to the terms of service,
 * replacing any earlier selection.
 */
package cn.fenririx.compend

import androidx.compose.runtime.MutableState

internal class OpenTermsOfServiceAction(
    private val activeLegalModule: MutableState<SettingsModuleId?>
) : () -> Unit {
    override fun invoke() {
        activeLegalModule.value = SettingsModuleId.TERMS_OF_SERVICE
    }
}
