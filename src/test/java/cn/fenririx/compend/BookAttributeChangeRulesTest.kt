/*
 * Checks CompendParityRules.prepareBookAttributeChange. It compares a book's current extra
 * attributes with a proposed list and decides which to regenerate, for which entries, and at what
 * estimated token cost. Every plan starts from the same two attributes and two entries with
 * different card templates.
 */
package cn.fenririx.compend

import cn.fenririx.compend.model.AppLanguage.EN
import cn.fenririx.compend.model.BookExtraAttributeDefinition
import cn.fenririx.compend.model.CardTemplate
import cn.fenririx.compend.model.CompendiumEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class BookAttributeChangeRulesTest {
    private val colour = BookExtraAttributeDefinition(name = "Colour", sortOrder = 0)
    private val size = BookExtraAttributeDefinition(name = "Size", sortOrder = 1)
    private val entries = listOf(CardTemplate.ZELDA, CardTemplate.MONSTER_HUNTER).map {
        CompendiumEntry(bookID = "b", name = "Owl", summary = "A bird.", imageName = "i", template = it, createdAt = "")
    }
    /**
     * Always compares against colour then size.
     */
    private fun plan(vararg proposed: BookExtraAttributeDefinition) =
        CompendParityRules.prepareBookAttributeChange(listOf(colour, size), proposed.toList(), entries, EN)

    @Test
    fun onlyRenamedOrAddedAttributesRegenerateAndAreCharged() {
        // Reordering, deleting or re-spacing a name regenerates nothing and costs nothing.
        plan(size.copy(sortOrder = 0), colour.copy(name = " Colour ", sortOrder = 1)).let {
            assertFalse(it.requiresBackfill); assertEquals(0, it.estimatedChargedTokens)
        }
        // Dropping colour only lists its id as deleted.
        plan(size).let { assertFalse(it.requiresBackfill); assertEquals(setOf(colour.id), it.deletedAttributeIds) }

        val home = BookExtraAttributeDefinition(name = "Home", sortOrder = 2)
        // Renaming colour and adding home both regenerate, across every entry.
        plan(colour.copy(name = "Hue"), size, home).let { plan ->
            assertEquals(setOf(colour.id, home.id), plan.regeneratedAttributeIds)
            assertEquals(entries.map { it.id }, plan.affectedEntryIds)
            val changed = plan.normalizedAttributes.filter { it.id in plan.regeneratedAttributeIds }
            // The estimate is the sum of each entry's maximum charge over the regenerated
            // attributes alone, so the two templates may be charged differently.
            assertEquals(entries.sumOf { CompendParityRules.estimatedMaximumExtraAttributeTokenCharge(EN, it.template, changed) },
                plan.estimatedChargedTokens)
        }
    }
}
