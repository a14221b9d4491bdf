/*
 * Pairs attribute definitions with an optional validation error, null by default.
 */
package cn.fenririx.compend

import cn.fenririx.compend.model.BookExtraAttributeDefinition

internal data class BookExtraAttributeValidationResult(
    val attributes: List<BookExtraAttributeDefinition>,
    val error: BookExtraAttributeValidationError? = null
)
