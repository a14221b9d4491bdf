/*
 * Serializable localized card; a missing extra_attributes key decodes as an empty list, while name
 * and summary must be present.
 */
package cn.fenririx.compend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LocalizedGeneratedCard(
    val name: String,
    val summary: String,
    @SerialName("extra_attributes") val extraAttributes: List<LocalizedGeneratedExtraAttribute> = emptyList()
)
