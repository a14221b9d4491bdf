/*
 * Serializable definition of an extra book attribute; each instance gets a random UUID string id
 * unless one is given, and sorts at 0 by default.
 */
package cn.fenririx.compend.model

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class BookExtraAttributeDefinition(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val sortOrder: Int = 0
)
