/*
 * Holds Chinese and English names and summaries as four plain strings.
 */
package cn.fenririx.compend

data class NewEntryGenerationFallbackFields(
    val nameZh: String,
    val summaryZh: String,
    val nameEn: String,
    val summaryEn: String
)
