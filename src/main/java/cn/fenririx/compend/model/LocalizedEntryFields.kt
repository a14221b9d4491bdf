/*
 * Bundles a display name and summary with optional Chinese and English versions.
 */
package cn.fenririx.compend.model

data class LocalizedEntryFields(
    val name: String,
    val summary: String,
    val nameZh: String?,
    val summaryZh: String?,
    val nameEn: String?,
    val summaryEn: String?,
)
