/*
 * Plain JUnit tests, with no Android runner, for CompendParityRules and the model's localisation
 * helpers. They cover matching generated attributes to a book's definitions by name, writing a
 * generated card into one language only, falling back between plain and per-language fields,
 * ordering attribute definitions, and the bootstrap data and choice lists.
 */
package cn.fenririx.compend

import cn.fenririx.compend.CompendParityRules.applyCurrentLanguageGeneratedCard
import cn.fenririx.compend.CompendParityRules.editableEntryFields
import cn.fenririx.compend.CompendParityRules.mergeGeneratedExtraAttributes
import cn.fenririx.compend.CompendParityRules.missingGeneratedExtraAttributeDefinitions
import cn.fenririx.compend.model.AppData
import cn.fenririx.compend.model.AppLanguage.EN
import cn.fenririx.compend.model.AppLanguage.ZH_HANS
import cn.fenririx.compend.model.BookExtraAttributeDefinition
import cn.fenririx.compend.model.CardTemplate
import cn.fenririx.compend.model.CompendiumBook
import cn.fenririx.compend.model.CompendiumEntry
import cn.fenririx.compend.model.EntryExtraAttributeValue
import cn.fenririx.compend.model.LocalizedEntryFields
import cn.fenririx.compend.model.LocalizedGeneratedCard
import cn.fenririx.compend.model.LocalizedGeneratedExtraAttribute
import org.junit.Assert.assertEquals
import org.junit.Test

class ParityRulesTest {
    private fun def(id: String, name: String, sortOrder: Int = 0) = BookExtraAttributeDefinition(id, name, sortOrder)
    private fun gen(name: String, value: String) = LocalizedGeneratedExtraAttribute(name, value)
    private fun value(id: String, zh: String?, en: String?) = EntryExtraAttributeValue(id, zh, en)
    /**
     * Builds an entry from the fields a test varies and fixed values for the rest: book "book",
     * image "img.jpg", template ZELDA, and createdAt used in two positions.
     */
    private fun entry(
        name: String = "", summary: String = "", nameZh: String? = null, summaryZh: String? = null, nameEn: String? = null,
        summaryEn: String? = null, values: List<EntryExtraAttributeValue> = emptyList(), createdAt: String = "", sortOrder: Int = 0,
    ) = CompendiumEntry(createdAt, "book", name, summary, nameZh, summaryZh, nameEn, summaryEn, "img.jpg", CardTemplate.ZELDA, createdAt, sortOrder, values)

    @Test
    fun generatedAttributesMatchDefinitionsByCaseAndAccentFreeName() {
        val defs = listOf(def("c", "Color"), def("f", "Café"), def("s", "Size"))
        val first = listOf(gen(" color ", "red"), gen("CAFE", "latte"), gen("Unknown", "dropped"), gen("size", "  "))
        // " color " matches "Color" after trimming and ignoring case, and "CAFE" matches "Café"
        // without its accent. "Unknown" matches no definition and is ignored. "size" matches Size
        // but has only a blank value, so Size is the one definition still missing.
        assertEquals(listOf(defs[2]), missingGeneratedExtraAttributeDefinitions(defs, first))
        // Primary wins, the follow-up fills only the gap, definition order is kept, strays are dropped.
        val followup = listOf(gen("Size", "big"), gen("colour", "x"), gen("Color", "blue"))
        val merged = mergeGeneratedExtraAttributes(defs, first, followup)
        // Color keeps the primary "red" under the trimmed name "color", and the follow-up "blue"
        // is ignored. "colour" matches nothing. Size gets "big" from the follow-up because the
        // primary's value was blank. Output order is the definitions' order c, f, s.
        assertEquals(listOf(gen("color", "red"), gen("CAFE", "latte"), gen("Size", "big")), merged)
        assertEquals(emptyList<Any>(), missingGeneratedExtraAttributeDefinitions(defs, merged))
        // Without a follow-up list, the blank Size value is dropped, so only two attributes
        // remain.
        assertEquals(listOf(gen("color", "red"), gen("CAFE", "latte")), mergeGeneratedExtraAttributes(defs, first))
    }

    @Test
    fun generatedCardReplacesOnlyTheCurrentLanguage() {
        val defs = listOf(def("a", "Habitat"), def("b", "Diet"), def("c", "Size"))
        val old = entry(
            "旧", "旧说明", nameZh = "橡树", summaryZh = "树", nameEn = "Old", summaryEn = "Old text",
            values = listOf(value("gone", "x", "x"), value("b", " 叶 ", " "), value("a", "森林", "old")),
        )
        val card = LocalizedGeneratedCard(" Oak ", " A tree. ", listOf(gen("habitat", " Forest "), gen("Size", "Big"), gen("Diet", " ")))
        // With EN as the current language, the trimmed name and summary go into the plain fields
        // and the English fields, while the Chinese fields keep "橡树" and "树".
        val updated = applyCurrentLanguageGeneratedCard(old, defs, card, EN)
        assertEquals(listOf("Oak", "A tree.", "橡树", "树", "Oak", "A tree."),
            listOf(updated.name, updated.summary, updated.nameZh, updated.summaryZh, updated.nameEn, updated.summaryEn))
        // "gone" has no definition and is dropped. a keeps its Chinese "森林" and its English
        // becomes the trimmed "Forest". The generated Diet value is blank, so b's English ends up
        // null and its Chinese " 叶 " is trimmed to "叶". c is new, with only English "Big". Order
        // follows the definitions.
        assertEquals(listOf(value("a", "森林", "Forest"), value("b", "叶", null), value("c", null, "Big")), updated.extraAttributeValues)
        // A blank generated name or summary leaves the language's stored text.
        val blank = applyCurrentLanguageGeneratedCard(old, defs, LocalizedGeneratedCard(" ", "", emptyList()), ZH_HANS)
        // Under ZH_HANS the blank name and summary change nothing, and the English name stays
        // "Old".
        assertEquals(listOf("橡树", "树", "Old"), listOf(blank.nameZh, blank.summaryZh, blank.nameEn))
    }

    @Test
    fun localizedFieldsFallBackToPlainThenOtherLanguage() {
        val e = entry(" Plain ", "plain text", nameZh = " 橡树 ", summaryZh = "  ", nameEn = null, summaryEn = "Tree")
        // For EN, nameEn is null, so the name falls back to the trimmed plain "Plain", and the
        // summary is summaryEn "Tree". The blank summaryZh falls back to "plain text" in the
        // per-language values.
        assertEquals(LocalizedEntryFields("Plain", "Tree", "橡树", "plain text", "Plain", "Tree"), editableEntryFields(e, EN))
        // For ZH_HANS the first two values become "橡树" and "plain text". The last four
        // per-language values are the same as for EN.
        assertEquals(LocalizedEntryFields("橡树", "plain text", "橡树", "plain text", "Plain", "Tree"), editableEntryFields(e, ZH_HANS))
        val onlyEn = entry(" ", "", nameEn = "Oak", summaryEn = " ")
        // The plain and Chinese names are blank or missing, so the Chinese name falls through to
        // the English "Oak". Every summary is blank, so the result is the empty string.
        assertEquals(listOf("Oak", ""), listOf(onlyEn.localizedName(ZH_HANS), onlyEn.localizedSummary(ZH_HANS)))
        // Values are trimmed. A blank English value falls back to the Chinese "叶", and when both
        // are blank or null the result is null.
        assertEquals(listOf("叶", "叶", null), listOf(value("a", " 叶 ", " ").localizedValue(EN), value("a", "叶", null).localizedValue(ZH_HANS), value("a", " ", null).localizedValue(EN)))
    }

    @Test
    fun attributeSortOrderTiesBreakByNameKey() {
        val attrs = listOf(def("1", "b", 1), def("2", "Zeta"), def("3", "Écho"), def("4", "alpha"))
        // The three definitions with sortOrder 0 come first, ordered by a case- and accent-free
        // key: alpha, Écho, Zeta. "b" has sortOrder 1, so it comes last even though it sorts first
        // by name.
        assertEquals(listOf("alpha", "Écho", "Zeta", "b"), CompendParityRules.orderedBookExtraAttributes(attrs).map { it.name })
        // Reversing the input gives the same result, so ties never depend on input order.
        assertEquals(CompendParityRules.orderedBookExtraAttributes(attrs), CompendParityRules.orderedBookExtraAttributes(attrs.reversed()))
    }

    @Test
    fun bootstrapAndSourceChoices() {
        val data = AppData.bootstrap("Unnamed Tome", "2024-05-01T10:00:00Z")
        val book = data.books.single()
        // Bootstrap makes exactly one book: the unnamed system book, with the given name and time
        // and an id equal to unnamedBookID.
        assertEquals(listOf(data.unnamedBookID, "Unnamed Tome", "2024-05-01T10:00:00Z", true), listOf(book.id, book.name, book.createdAt, book.isUnnamedSystemBook))
        assertEquals(emptyList<Any>(), data.entries)
        assertEquals(BookCoverPlaceholderKind.UNNAMED_SYSTEM, CompendParityRules.bookCoverPlaceholderKind(true))
        assertEquals(BookCoverPlaceholderKind.CUSTOM_BOOK, CompendParityRules.bookCoverPlaceholderKind(false))
        // true puts CAMERA ahead of PHOTO_LIBRARY, and false leaves it out. CANCEL is always last.
        assertEquals(listOf(CaptureSourceAction.CAMERA, CaptureSourceAction.PHOTO_LIBRARY, CaptureSourceAction.CANCEL), CompendParityRules.captureSourceActions(true))
        assertEquals(listOf(CaptureSourceAction.PHOTO_LIBRARY, CaptureSourceAction.CANCEL), CompendParityRules.captureSourceActions(false))
    }
}
