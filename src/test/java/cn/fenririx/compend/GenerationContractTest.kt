/*
 * Unit-tests CompendiumGenerationContract on the plain JVM. It checks the prompts built for a card
 * and for extra attributes, and how model replies decode into a LocalizedGeneratedCard and
 * attribute lists. Prompt tests search for fixed phrases and numbered rules. Decode tests feed
 * bare, fenced and wrapped JSON, language-specific keys and malformed items. The shared Json
 * ignores unknown keys, and attrs lists Habitat, then Diet with sortOrder 1.
 */
package cn.fenririx.compend

import cn.fenririx.compend.CompendiumGenerationContract.buildExtraAttributesPrompt
import cn.fenririx.compend.CompendiumGenerationContract.buildPrompt
import cn.fenririx.compend.CompendiumGenerationContract.decodeGeneratedCard
import cn.fenririx.compend.CompendiumGenerationContract.decodeGeneratedExtraAttributes
import cn.fenririx.compend.model.AppLanguage.EN
import cn.fenririx.compend.model.AppLanguage.ZH_HANS
import cn.fenririx.compend.model.BookExtraAttributeDefinition
import cn.fenririx.compend.model.CardTemplate
import cn.fenririx.compend.model.LocalizedGeneratedCard
import cn.fenririx.compend.model.LocalizedGeneratedExtraAttribute
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class GenerationContractTest {
    private val json = Json { ignoreUnknownKeys = true }
    private val attrs = listOf(BookExtraAttributeDefinition(name = "Habitat"), BookExtraAttributeDefinition(name = "Diet", sortOrder = 1))
    private fun attr(name: String, value: String) = LocalizedGeneratedExtraAttribute(name, value)

    @Test
    fun cardPromptStatesLanguageFixedNameAndStyle() {
        // The padded name "  Oak  " appears trimmed as "Oak" in rule 7.
        val en = buildPrompt(EN, CardTemplate.STARDEW, "  Oak  ", emptyList())
        assertTrue(en.contains("当前用户语言：English") && en.contains("1) Only generate English."))
        assertTrue(en.contains("7) User fixed the name as \"Oak\". You must keep it exactly in name."))
        assertTrue(en.contains("warm compendium voice") && en.contains("2-4 concise sentences"))
        val zh = buildPrompt(ZH_HANS, CardTemplate.ZELDA, "橡树", emptyList())
        assertTrue(zh.contains("当前用户语言：简体中文") && zh.contains("1) Only generate Simplified Chinese."))
        // The Chinese prompt states the fixed name in Chinese and uses the Zelda template's style
        // phrase.
        assertTrue(zh.contains("用户已指定名称为“橡树”") && zh.contains("高科技图鉴馆"))
        // A blank name is no name.
        val unnamed = buildPrompt(EN, CardTemplate.ZELDA, "   ", emptyList())
        assertTrue(unnamed.contains("7) 若用户未指定名称") && !unnamed.contains("User fixed"))
        // Without attributes the schema asks for name and summary only, with no rules 11-14.
        assertTrue(unnamed.endsWith("""{"name":"...","summary":"..."}""") && !unnamed.contains("extra_attributes"))
    }

    @Test
    fun promptsNumberTheAttributesInOrder() {
        // Compared line by line without indentation.
        val card = buildPrompt(EN, CardTemplate.ZELDA, null, attrs).lines().joinToString("\n") { it.trim() }
        val cardLines = card.lines()
        assertTrue(card.contains("extra_attributes 必须恰好返回 2 项"))
        assertTrue(card.contains("attribute_name 必须按下列顺序逐字匹配：\n1. Habitat\n2. Diet\n"))
        // With attributes present, the numbered rules run through 14.
        assertTrue(cardLines.any { it.startsWith("14) ") } && cardLines.any { it.startsWith("10) ") })
        assertTrue(card.endsWith("""{"name":"...","summary":"...","extra_attributes":[{"attribute_name":"...","value":"..."}]}"""))
        // The entry name is trimmed, and a null summary is written as Unknown.
        val extra = buildExtraAttributesPrompt(ZH_HANS, CardTemplate.ZELDA, " Oak ", null, attrs).lines().joinToString("\n") { it.trim() }
        assertTrue(extra.contains("\nentry_name: Oak\nentry_summary: Unknown\n"))
        assertTrue(extra.contains("只生成以下 2 个属性") && extra.contains("恰好返回 2 项"))
        assertTrue(extra.contains("且顺序必须与列表一致：\n1. Habitat\n2. Diet\n"))
    }

    @Test
    fun cardDecodesFromBareFencedOrWrappedJson() {
        val body = """{"name":" Oak ","summary":"A tree."}"""
        val expected = LocalizedGeneratedCard("Oak", "A tree.")
        assertEquals(expected, decodeGeneratedCard(body, EN, json))
        assertEquals(expected, decodeGeneratedCard("```json\n$body\n```", EN, json))
        // The object is found inside surrounding prose as well as inside a code fence.
        assertEquals(expected, decodeGeneratedCard("Sure: $body Hope it helps.", EN, json))
        // A closing brace before any opening one gives no object and throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { decodeGeneratedCard("no object } here {", EN, json) }
        // A trailing comma fails JSON parsing; any exception type is accepted.
        assertThrows(Exception::class.java) { decodeGeneratedCard("""{"name":"Oak",}""", EN, json) }
    }

    @Test
    fun cardFieldsComeFromSingleThenOwnThenOtherLanguageKey() {
        val both = """{"zh_name":"橡树","en_name":"Oak","summary":"s","en_summary":"ignored"}"""
        // With no plain "name", EN takes en_name and ZH_HANS takes zh_name, while the plain
        // "summary" wins over en_summary.
        assertEquals("Oak", decodeGeneratedCard(both, EN, json).name)
        assertEquals("橡树", decodeGeneratedCard(both, ZH_HANS, json).name)
        assertEquals("s", decodeGeneratedCard(both, EN, json).summary)
        // When the own-language key is absent, the other language's value is used.
        assertEquals("橡树", decodeGeneratedCard("""{"zh_name":"橡树","summary":"s"}""", EN, json).name)
        // Blank, numeric or missing text counts as missing.
        listOf("""{"name":"  ","summary":"s"}""", """{"name":7,"summary":"s"}""", """{"summary":"s"}""").forEach {
            assertEquals("Missing generated name.", assertThrows(IllegalStateException::class.java) { decodeGeneratedCard(it, EN, json) }.message)
        }
        assertEquals("Missing generated summary.", assertThrows(IllegalStateException::class.java) { decodeGeneratedCard("""{"name":"x"}""", EN, json) }.message)
        // An extra_attributes value that is not an array decodes as an empty list.
        assertEquals(emptyList<Any>(), decodeGeneratedCard("""{"name":"x","summary":"y","extra_attributes":"none"}""", EN, json).extraAttributes)
    }

    @Test
    fun extraAttributesAreTrimmedFilteredAndDeduplicated() {
        val raw = """{"name":"x","summary":"y","extra_attributes":[
            {"attribute_name":" Habitat ","value":" Forest "}, 3, {"value":"no name"},
            {"attribute_name":"Diet","value":"  "}, {"attribute_name":"Diet","zh_value":"叶","en_value":"Leaves"},
            {"attribute_name":"habitat","value":"duplicate"}, {"attribute_name":"Size","zh_value":"大"}]}"""
        // Trace: " Habitat " is trimmed; 3 and the item without a name are skipped; the blank Diet
        // is dropped, so the later Diet keeps Leaves; "habitat" repeats Habitat regardless of case
        // and is dropped; Size has only zh_value, so 大 is used.
        val expected = listOf(attr("Habitat", "Forest"), attr("Diet", "Leaves"), attr("Size", "大"))
        assertEquals(expected, decodeGeneratedCard(raw, EN, json).extraAttributes)
        assertEquals(expected, decodeGeneratedExtraAttributes(raw, EN, json))
        // In Chinese the second Diet item yields its zh_value.
        assertEquals("叶", decodeGeneratedExtraAttributes(raw, ZH_HANS, json)[1].value)
        // Items without attribute_name leave an empty list.
        assertEquals(emptyList<Any>(), decodeGeneratedExtraAttributes("""{"extra_attributes":[{"value":"v"}]}""", EN, json))
        // Unlike card decoding, a reply with no extra_attributes key at all throws.
        assertThrows(IllegalStateException::class.java) { decodeGeneratedExtraAttributes("""{"name":"x"}""", EN, json) }
    }
}
