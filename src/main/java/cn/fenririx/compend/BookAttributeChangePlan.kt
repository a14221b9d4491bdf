/*
 * Bundles normalized attribute definitions, deleted and regenerated IDs, affected entries and
 * estimated charged tokens.
 */
package cn.fenririx.compend

import cn.fenririx.compend.model.BookExtraAttributeDefinition

data class BookAttributeChangePlan(
    val normalizedAttributes: List<BookExtraAttributeDefinition>,
    val deletedAttributeIds: Set<String>,
    val regeneratedAttributeIds: Set<String>,
    val affectedEntryIds: List<String>,
    val estimatedChargedTokens: Int
) {
    /**
     * Needs both regenerated IDs and affected entries.
     */
    val requiresBackfill: Boolean
        get() = regeneratedAttributeIds.isNotEmpty() && affectedEntryIds.isNotEmpty()
}
