/*
 * Pairs a settings section id with the title shown for it.
 */
package cn.fenririx.compend

data class SettingsSectionSpec(
    val id: SettingsSectionId,
    val title: String,
)
