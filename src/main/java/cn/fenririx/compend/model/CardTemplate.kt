/*
 * Lists the card templates, each stored by a fixed serial name and shown through a per-language
 * display name.
 */
package cn.fenririx.compend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CardTemplate {
    /**
     * The camelCase serial names, not the constant names, are what get stored, so renaming a
     * constant keeps saved data readable but changing these strings does not.
     */
    @SerialName("zelda")
    ZELDA,
    @SerialName("dontStarve")
    DONT_STARVE,
    @SerialName("monsterHunter")
    MONSTER_HUNTER,
    @SerialName("stardew")
    STARDEW;

    /** 根据应用语言返回模板显示名 */
    fun displayName(language: AppLanguage = AppLanguage.ZH_HANS): String = when (language) {
        // Each inner when covers every template, so a new constant needs a branch here and in the
        // English block.
        AppLanguage.ZH_HANS -> when (this) {
            ZELDA -> "荒野之息"
            DONT_STARVE -> "饥荒"
            MONSTER_HUNTER -> "怪物猎人"
            STARDEW -> "星露谷"
        }
        AppLanguage.EN -> when (this) {
            ZELDA -> "BOTW"
            DONT_STARVE -> "Don't Starve"
            MONSTER_HUNTER -> "Monster Hunter"
            STARDEW -> "Stardew Valley"
        }
    }
}
