/*
 * Identifies each of the 23 settings rows, and every value is placed by exactly one
 * SettingsModuleCatalog builder. The values are grouped by the screen area they belong to.
 */
package cn.fenririx.compend

enum class SettingsModuleId {
    DEFAULT_TEMPLATE,
    LANGUAGE,
    BOOKSHELF_LAYOUT,
    BOOK_DETAIL_LAYOUT,
    ACCOUNT_STATUS,
    ACCOUNT_EMAIL,
    ACCOUNT_NICKNAME,
    ACCOUNT_TOKEN_BALANCE,
    ACCOUNT_RECHARGE,
    ACCOUNT_RECHARGE_LOCKED,
    ACCOUNT_LOGIN,
    ACCOUNT_REGISTER,
    ACCOUNT_LOGOUT,
    BACKUP_EXPORT,
    BACKUP_IMPORT,
    BACKUP_BATCH_EXPORT,
    TOKEN_USAGE_GUIDE,
    TERMS_OF_SERVICE,
    PRIVACY_POLICY,
    THIRD_PARTY_SHARING,
    DELETE_ACCOUNT,
    TECHNICAL_SUPPORT,
    ICP_RECORD
}
