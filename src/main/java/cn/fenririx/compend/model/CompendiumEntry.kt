/*
 * Serializable compendium entry belonging to a book. The localized getters choose between its
 * optional Chinese and English name and summary variants, falling back to the base text.
 */
package cn.fenririx.compend.model

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class CompendiumEntry(
    val id: String = UUID.randomUUID().toString(),
    val bookID: String,
    val name: String,
    val summary: String,
    val nameZh: String? = null,
    val summaryZh: String? = null,
    val nameEn: String? = null,
    val summaryEn: String? = null,
    val imageName: String,
    val template: CardTemplate,
    val createdAt: String,
    val sortOrder: Int = 0,
    val extraAttributeValues: List<EntryExtraAttributeValue> = emptyList(),
) {
    /**
     * Blank or whitespace-only values count as missing. The order is the requested language, then
     * the base name, then the other language, else an empty string.
     */
    fun localizedName(language: AppLanguage): String {
        val zh = nameZh?.trim()?.takeIf { it.isNotBlank() }
        val en = nameEn?.trim()?.takeIf { it.isNotBlank() }
        val fallback = name.trim().takeIf { it.isNotBlank() }

        return when (language) {
            // E.g. nameZh = " " and name = "Fox" yield "Fox".
            AppLanguage.ZH_HANS -> zh ?: fallback ?: en.orEmpty()
            AppLanguage.EN -> en ?: fallback ?: zh.orEmpty()
        }
    }

    /**
     * Uses the same trimming and fallback order as localizedName.
     */
    fun localizedSummary(language: AppLanguage): String {
        val zh = summaryZh?.trim()?.takeIf { it.isNotBlank() }
        val en = summaryEn?.trim()?.takeIf { it.isNotBlank() }
        val fallback = summary.trim().takeIf { it.isNotBlank() }

        return when (language) {
            AppLanguage.ZH_HANS -> zh ?: fallback ?: en.orEmpty()
            AppLanguage.EN -> en ?: fallback ?: zh.orEmpty()
        }
    }

    /**
     * Requires all four language fields to be non-blank; the base name and summary are not
     * checked.
     */
    fun hasBilingualContent(): Boolean {
        return listOf(nameZh, summaryZh, nameEn, summaryEn).all { !it.isNullOrBlank() }
    }
}
