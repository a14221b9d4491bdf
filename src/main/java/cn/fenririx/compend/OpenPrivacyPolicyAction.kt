/*
 * Click callback that marks the privacy policy as the active legal module in state owned by the
 * caller.
 */
package cn.fenririx.compend

import androidx.compose.runtime.MutableState

internal class OpenPrivacyPolicyAction(
    private val activeLegalModule: MutableState<SettingsModuleId?>
) : () -> Unit {
    /**
     * Replaces any module that was already selected.
     */
    override fun invoke() {
        activeLegalModule.value = SettingsModuleId.PRIVACY_POLICY
    }
}
