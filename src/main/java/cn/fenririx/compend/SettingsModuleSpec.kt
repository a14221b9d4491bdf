/*
 * Pairs a settings module id with a display title and optional subtitle.
 */
package cn.fenririx.compend

data class SettingsModuleSpec(
    val id: SettingsModuleId,
    val title: String,
    val subtitle: String? = null,
)
