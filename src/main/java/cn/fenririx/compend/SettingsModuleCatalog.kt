/*
 * Builds the labelled rows and sections of the settings screen as ordered lists of specs, each
 * picking its label through a private helper that yields Chinese only for ZH_HANS and English for
 * every other language. Every builder defaults to ZH_HANS. The account list is the only one that
 * changes with state: loading, guest and logged-in sessions each yield a different set of rows.
 * The order of each list is the order callers receive.
 */
package cn.fenririx.compend

import cn.fenririx.compend.model.AppLanguage

object SettingsModuleCatalog {
    /**
     * Four fixed rows shown above the sections, in this order.
     */
    fun topRows(language: AppLanguage = AppLanguage.ZH_HANS): List<SettingsModuleSpec> =
        listOf(
            SettingsModuleSpec(SettingsModuleId.DEFAULT_TEMPLATE, text(language, "默认模板", "Default Template")),
            SettingsModuleSpec(SettingsModuleId.LANGUAGE, text(language, "应用语言", "App Language")),
            SettingsModuleSpec(SettingsModuleId.BOOKSHELF_LAYOUT, text(language, "图鉴整理", "Bookshelf Layout")),
            SettingsModuleSpec(SettingsModuleId.BOOK_DETAIL_LAYOUT, text(language, "图鉴详情摆放", "Book Detail Layout"))
        )

    /**
     * Section headers; the account, backup and about rows come from the matching builders below.
     */
    fun sections(language: AppLanguage = AppLanguage.ZH_HANS): List<SettingsSectionSpec> =
        listOf(
            SettingsSectionSpec(SettingsSectionId.ACCOUNT, text(language, "账号与余额", "Account & Balance")),
            SettingsSectionSpec(SettingsSectionId.BACKUP, text(language, "备份与恢复", "Backup & Restore")),
            SettingsSectionSpec(SettingsSectionId.ABOUT, text(language, "关于", "About"))
        )

    /**
     * Loading wins over isGuest: with isLoading true, guest or not, only the status row is
     * returned. Example: isGuest=false with hasNickname=false gives email, balance, recharge and
     * logout, four rows; hasNickname=true adds the nickname row right after email, five rows.
     */
    fun accountModules(
        isGuest: Boolean,
        isLoading: Boolean = false,
        language: AppLanguage = AppLanguage.ZH_HANS,
        hasNickname: Boolean = false,
    ): List<SettingsModuleSpec> =
        if (isLoading) {
            listOf(SettingsModuleSpec(SettingsModuleId.ACCOUNT_STATUS, text(language, "状态", "Status")))
        } else if (isGuest) {
            // Guests see the balance but a locked recharge row with a hint, plus login and
            // register in place of logout.
            listOf(
                SettingsModuleSpec(SettingsModuleId.ACCOUNT_STATUS, text(language, "状态", "Status")),
                SettingsModuleSpec(SettingsModuleId.ACCOUNT_TOKEN_BALANCE, text(language, "Token 余额", "Token Balance")),
                SettingsModuleSpec(SettingsModuleId.ACCOUNT_RECHARGE_LOCKED, text(language, "充值功能已锁定", "Recharge Locked"), text(language, "登录账号后可充值。", "Log in to enable recharge.")),
                SettingsModuleSpec(SettingsModuleId.ACCOUNT_LOGIN, text(language, "登录", "Log In")),
                SettingsModuleSpec(SettingsModuleId.ACCOUNT_REGISTER, text(language, "注册", "Register"))
            )
        } else {
            buildList {
                add(SettingsModuleSpec(SettingsModuleId.ACCOUNT_EMAIL, text(language, "邮箱", "Email")))
                if (hasNickname) {
                    add(SettingsModuleSpec(SettingsModuleId.ACCOUNT_NICKNAME, text(language, "昵称", "Nickname")))
                }
                add(SettingsModuleSpec(SettingsModuleId.ACCOUNT_TOKEN_BALANCE, text(language, "Token 余额", "Token Balance")))
                add(SettingsModuleSpec(SettingsModuleId.ACCOUNT_RECHARGE, text(language, "余额充值", "Balance Recharge"), text(language, "安卓当前保留 iOS 模块位置，但不启用真实支付。", "Android keeps this iOS module position, but payments are not enabled yet.")))
                add(SettingsModuleSpec(SettingsModuleId.ACCOUNT_LOGOUT, text(language, "退出登录", "Log Out")))
            }
        }

    /**
     * Three backup actions, the same for guests and logged-in users since no session state is
     * taken.
     */
    fun backupModules(language: AppLanguage = AppLanguage.ZH_HANS): List<SettingsModuleSpec> =
        listOf(
            SettingsModuleSpec(SettingsModuleId.BACKUP_EXPORT, text(language, "导出备份", "Export Backup")),
            SettingsModuleSpec(SettingsModuleId.BACKUP_IMPORT, text(language, "恢复备份", "Restore Backup")),
            SettingsModuleSpec(SettingsModuleId.BACKUP_BATCH_EXPORT, text(language, "批量导出图片 + JSON", "Batch Export Images + JSON"))
        )

    /**
     * Only the ICP record row uses a single literal, so its label is identical in every language.
     */
    fun aboutModules(language: AppLanguage = AppLanguage.ZH_HANS): List<SettingsModuleSpec> =
        listOf(
            SettingsModuleSpec(SettingsModuleId.TOKEN_USAGE_GUIDE, text(language, "Token 使用说明", "Token Usage Guide")),
            SettingsModuleSpec(SettingsModuleId.TERMS_OF_SERVICE, text(language, "服务使用协议", "Terms of Service")),
            SettingsModuleSpec(SettingsModuleId.PRIVACY_POLICY, text(language, "隐私保护政策", "Privacy Policy")),
            SettingsModuleSpec(SettingsModuleId.THIRD_PARTY_SHARING, text(language, "第三方信息共享清单", "Third-Party Sharing List")),
            SettingsModuleSpec(SettingsModuleId.DELETE_ACCOUNT, text(language, "删除账号", "Delete Account")),
            SettingsModuleSpec(SettingsModuleId.TECHNICAL_SUPPORT, text(language, "技术支持", "Technical Support")),
            SettingsModuleSpec(SettingsModuleId.ICP_RECORD, "京ICP备2022033478号-3A")
        )

    /**
     * Any language other than ZH_HANS, including any value added later, falls back to the English
     * string.
     */
    private fun text(language: AppLanguage, zhHans: String, en: String): String =
        if (language == AppLanguage.ZH_HANS) zhHans else en
}
