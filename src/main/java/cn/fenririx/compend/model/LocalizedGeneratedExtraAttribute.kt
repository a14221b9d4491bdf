/*
 * One extra card attribute as a name/value pair, serialized under the attribute_name and value
 * keys.
 */
package cn.fenririx.compend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LocalizedGeneratedExtraAttribute(
    @SerialName("attribute_name") val attributeName: String,
    val value: String
)
