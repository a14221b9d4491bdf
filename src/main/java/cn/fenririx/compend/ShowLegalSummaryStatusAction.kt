/*
 * Click callback that pushes the localized legal summary for the module's id to the view model as
 * a status message; only the spec's id is used.
 */
package cn.fenririx.compend

import cn.fenririx.compend.model.AppLanguage

internal class ShowLegalSummaryStatusAction(
    private val viewModel: MainViewModel,
    private val language: AppLanguage,
    private val module: SettingsModuleSpec
) : () -> Unit {
    override fun invoke() {
        viewModel.pushStatus(CompendText.settingsLegalSummary(language, module.id))
    }
}
