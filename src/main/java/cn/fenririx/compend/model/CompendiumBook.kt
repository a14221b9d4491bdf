/*
 * Describes one book as an immutable, serializable value whose id defaults to a fresh random UUID
 * string.
 */
package cn.fenririx.compend.model

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Fields missing during decoding take their defaults, so a missing id gets a new UUID on each
 * decode.
 */
@Serializable
data class CompendiumBook(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val coverImageName: String? = null,
    val createdAt: String,
    val isUnnamedSystemBook: Boolean = false,
    val sortOrder: Int = 0,
    val extraAttributes: List<BookExtraAttributeDefinition> = emptyList()
)
