/*
 * Defines the two UI languages, each with a locale tag and a label in its own language, and picks
 * a default from a given Locale.
 */
package cn.fenririx.compend.model

import java.util.Locale

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 简体中文 + English 两种语言；默认按系统语言选择，zh* 视为简体中文，其余视为英语。 */
@Serializable
enum class AppLanguage {
    /**
     * SerialName fixes the stored values, so renaming the enum constants does not change saved
     * data.
     */
    @SerialName("zhHans")
    ZH_HANS,

    @SerialName("en")
    EN;

    fun localeTag(): String =
        when (this) {
            ZH_HANS -> "zh-Hans"
            EN -> "en"
        }

    fun displayName(): String =
        when (this) {
            ZH_HANS -> "简体中文"
            EN -> "English"
        }

    companion object {
        fun defaultForSystem(locale: Locale = Locale.getDefault()): AppLanguage {
            // Locale.ROOT keeps the lowercasing independent of the device's locale rules; a Taiwan
            // locale still has language "zh" and yields ZH_HANS.
            val raw = locale.language.lowercase(Locale.ROOT)
            return if (raw.startsWith("zh")) ZH_HANS else EN
        }
    }
}
