/*
 * Holds one attribute's optional Chinese and English text and picks which to show for a language.
 */
package cn.fenririx.compend.model

import kotlinx.serialization.Serializable

@Serializable
data class EntryExtraAttributeValue(
    val attributeID: String,
    /** 中文值。 */
    val valueZh: String? = null,
    val valueEn: String? = null,
) {
    /** 当前语言下的展示文本（去除首尾空白）；缺项时回退另一语。 */
    fun localizedValue(language: AppLanguage): String? {
        val zh = valueZh?.trim()?.takeIf(String::isNotBlank)
        val en = valueEn?.trim()?.takeIf(String::isNotBlank)
        // Blank values count as missing, so ZH_HANS with valueZh "  " and valueEn "Red" yields
        // "Red".
        return when (language) {
            AppLanguage.ZH_HANS -> zh ?: en
            AppLanguage.EN -> en ?: zh
        }
    }

    fun hasBilingualValue(): Boolean =
        !valueZh.isNullOrBlank() && !valueEn.isNullOrBlank()
}
