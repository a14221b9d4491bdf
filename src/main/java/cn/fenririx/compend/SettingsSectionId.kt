/*
 * Enumerates the three settings sections: account, backup and about.
 */
package cn.fenririx.compend

enum class SettingsSectionId {
    ACCOUNT,
    BACKUP,
    ABOUT,
}
