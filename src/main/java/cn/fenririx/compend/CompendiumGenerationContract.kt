/*
 * Builds text prompts that ask a model to describe a real object in an image as a compendium
 * entry, and decodes the model's JSON reply into localized card data. buildPrompt asks for a name,
 * a summary and, when the book defines extra attributes, a fixed ordered list of them.
 * buildExtraAttributesPrompt asks for only those attributes, given an existing name and summary as
 * context. Both decoders strip code fences and cut out the outer braces before parsing with the
 * supplied Json. They then trim values, drop blank ones and drop repeated attribute names.
 */
package cn.fenririx.compend

import cn.fenririx.compend.model.AppLanguage
import cn.fenririx.compend.model.BookExtraAttributeDefinition
import cn.fenririx.compend.model.CardTemplate
import cn.fenririx.compend.model.LocalizedEntryFields
import cn.fenririx.compend.model.LocalizedGeneratedCard
import cn.fenririx.compend.model.LocalizedGeneratedExtraAttribute
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import java.util.Locale

internal object CompendiumGenerationContract {
    fun buildPrompt(
        language: AppLanguage,
        template: CardTemplate,
        preferredName: String?,
        extraAttributes: List<BookExtraAttributeDefinition>
    ): String {
        val languageName = when (language) {
            AppLanguage.ZH_HANS -> "简体中文"
            AppLanguage.EN -> "English"
        }
        val languageRule = when (language) {
            AppLanguage.ZH_HANS -> "Only generate Simplified Chinese. Do not generate English or any other language."
            AppLanguage.EN -> "Only generate English. Do not generate Chinese or any other language."
        }
        // Null, empty or whitespace-only names count as not fixed, so only a real name reaches the
        // prompt; for example "  Oak " becomes "Oak".
        val fixedName = preferredName?.trim()?.takeIf { it.isNotBlank() }
        val nameRule = if (fixedName != null) {
            when (language) {
                AppLanguage.ZH_HANS -> "7) 用户已指定名称为“$fixedName”，name 必须严格使用该名称，不可改写。"
                AppLanguage.EN -> "7) User fixed the name as \"$fixedName\". You must keep it exactly in name."
            }
        } else {
            "7) 若用户未指定名称，请独立生成真实常用名。"
        }
        val styleHint = styleHint(language, template)
        val lengthRule = when (language) {
            AppLanguage.ZH_HANS -> "summary: 70-140 字，内容完整但紧凑"
            AppLanguage.EN -> "summary: 2-4 concise sentences, information-dense"
        }
        // When the book has no extra attributes, the rules text is empty and the schema asks only
        // for name and summary.
        val attributePrompt = extraAttributePromptRules(extraAttributes)

        return """
            你是严谨的现实百科图鉴撰写者。当前用户语言：$languageName。
            Rules:
            1) $languageRule
            2) 先识别图中真实对象，严禁编造名称、习性、用途、稀有度、历史或世界观设定。
            3) name 必须是真实常用名；summary 必须是“百科全书式短介绍”，优先覆盖“是什么、外观特征、典型习性/用途/生态或功能、常见分布/场景、辨识要点或注意事项”中的关键信息。
            4) 语气为“游戏图鉴 UI 文风 + 求知导向”，把读者当作好奇的学习者，不要把读者称作冒险者、猎人、旅行者等身份。
            5) 禁止出现“荒野、冒险、打怪、战斗、公会讨伐”等叙事词；禁止虚构世界观叙述。
            6) 所有信息必须可核验，允许修辞但不夸张，不要写剧情口吻。识别不确定时，必须明确写出不确定，并说明依据了哪些可见特征。
            $nameRule
            8) 风格约束：$styleHint
            9) 长度约束：$lengthRule
            10) 禁止输出“作为 AI”“我认为”等元叙述。
            ${attributePrompt.rules}
            严格只返回 JSON：
            ${attributePrompt.jsonSchema}
        """.trimIndent()
    }

    fun buildExtraAttributesPrompt(
        language: AppLanguage,
        template: CardTemplate,
        name: String?,
        summary: String?,
        extraAttributes: List<BookExtraAttributeDefinition>
    ): String {
        val languageName = when (language) {
            AppLanguage.ZH_HANS -> "简体中文"
            AppLanguage.EN -> "English"
        }
        val languageRule = when (language) {
            AppLanguage.ZH_HANS -> "Only generate Simplified Chinese. Do not generate English or any other language."
            AppLanguage.EN -> "Only generate English. Do not generate Chinese or any other language."
        }
        // Attributes are numbered from 1 in list order; two attributes named Color and Size give
        // "1. Color" and "2. Size" on separate lines.
        val attributeList = extraAttributes.mapIndexed { index, attribute ->
            "${index + 1}. ${attribute.name}"
        }.joinToString(separator = "\n")
        val styleHint = styleHint(language, template)

        // Both context lines are always present; a null or blank name or summary is shown as
        // "Unknown" through safeContextValue.
        return """
            你是严谨的现实百科图鉴撰写者。当前用户语言：$languageName。请基于图像与现有图鉴上下文，只补全指定额外属性。
            已有图鉴上下文：
            ${listOf(safeContextValue(name).let { "entry_name: $it" }, safeContextValue(summary).let { "entry_summary: $it" }).joinToString(separator = "\n")}
            Rules:
            1) $languageRule
            2) 先识别图中真实对象，并结合现有图鉴上下文补全属性；严禁编造设定、剧情、稀有度或虚构世界观。
            3) 只生成以下 ${extraAttributes.size} 个属性，attribute_name 必须逐字匹配给定属性名，且顺序必须与列表一致：
            $attributeList
            4) extra_attributes 必须恰好返回 ${extraAttributes.size} 项；不得省略、合并、改名、换序或新增任何属性。
            5) 每个属性只返回当前用户语言的 value；不要返回双语字段。
            6) 如果属性无法完全确定，必须明确写出不确定 / uncertain，并说明依据的可见特征；不要返回空字符串。
            7) 语气保持图鉴风格，简洁、可核验、避免夸张。
            8) 风格约束：$styleHint
            9) 不要改写已有图鉴名与说明，不要额外返回名称、说明或解释文本。
            10) 禁止输出 Markdown、代码块、额外注释或“作为 AI”等元叙述。
            严格只返回 JSON：
            {"extra_attributes":[{"attribute_name":"...","value":"..."}]}
        """.trimIndent()
    }

    /**
     * Name and summary are required, and a missing or blank one throws IllegalStateException from
     * localizedText. In contrast, a missing or non-array extra_attributes field yields an empty
     * list.
     */
    fun decodeGeneratedCard(raw: String, language: AppLanguage, json: Json): LocalizedGeneratedCard {
        val jsonObject = json.parseToJsonElement(extractJsonObject(raw)).jsonObject
        val name = localizedText(jsonObject, language, singleKey = "name", zhKey = "zh_name", enKey = "en_name")
        val summary = localizedText(jsonObject, language, singleKey = "summary", zhKey = "zh_summary", enKey = "en_summary")
        // Array items that are not objects, or that lack a usable attribute_name or value, are
        // skipped silently rather than failing the whole card.
        val extraAttributes = (jsonObject["extra_attributes"] as? JsonArray)
            ?.mapNotNull { element ->
                val attribute = element as? JsonObject ?: return@mapNotNull null
                val attributeName = attribute.string("attribute_name") ?: return@mapNotNull null
                val value = attribute.localizedTextOrNull(
                    language,
                    singleKey = "value",
                    zhKey = "zh_value",
                    enKey = "en_value"
                ) ?: return@mapNotNull null
                LocalizedGeneratedExtraAttribute(attributeName = attributeName, value = value)
            }
            .orEmpty()

        return LocalizedGeneratedCard(
            name = name,
            summary = summary,
            extraAttributes = normalizeExtraAttributes(extraAttributes)
        )
    }

    /**
     * Unlike decodeGeneratedCard, a missing or non-array extra_attributes field throws here. An
     * array whose items are all skipped or filtered still returns an empty list.
     */
    fun decodeGeneratedExtraAttributes(raw: String, language: AppLanguage, json: Json): List<LocalizedGeneratedExtraAttribute> {
        val jsonObject = json.parseToJsonElement(extractJsonObject(raw)).jsonObject
        return (jsonObject["extra_attributes"] as? JsonArray)
            ?.mapNotNull { element ->
                val attribute = element as? JsonObject ?: return@mapNotNull null
                val attributeName = attribute.string("attribute_name") ?: return@mapNotNull null
                val value = attribute.localizedTextOrNull(
                    language,
                    singleKey = "value",
                    zhKey = "zh_value",
                    enKey = "en_value"
                ) ?: return@mapNotNull null
                LocalizedGeneratedExtraAttribute(attributeName = attributeName, value = value)
            }
            ?.let { attributes ->
                normalizeExtraAttributes(attributes)
            }
            ?: error("Missing generated extra_attributes.")
    }

    /**
     * The first two arguments are always the trimmed name and summary. For ZH_HANS, the next two
     * repeat them and the last two are null; for EN, the middle pair is null and the last pair
     * repeats them.
     */
    fun localizedEntryFields(language: AppLanguage, name: String, summary: String): LocalizedEntryFields {
        val trimmedName = name.trim()
        val trimmedSummary = summary.trim()
        return when (language) {
            AppLanguage.ZH_HANS -> LocalizedEntryFields(
                trimmedName,
                trimmedSummary,
                trimmedName,
                trimmedSummary,
                null,
                null
            )
            AppLanguage.EN -> LocalizedEntryFields(
                trimmedName,
                trimmedSummary,
                null,
                null,
                trimmedName,
                trimmedSummary
            )
        }
    }

    /**
     * The language and template are matched as a pair. Any template not listed for a language
     * falls through to the generic voice.
     */
    fun styleHint(language: AppLanguage, template: CardTemplate): String = when (language to template) {
        AppLanguage.ZH_HANS to CardTemplate.ZELDA -> "高科技图鉴馆编修口吻，理性、清晰、专业"
        AppLanguage.ZH_HANS to CardTemplate.DONT_STARVE -> "奇趣求知口吻，信息密度高、表达克制、术语友好"
        AppLanguage.ZH_HANS to CardTemplate.MONSTER_HUNTER -> "研究档案口吻，结构化、可核验、结论明确"
        AppLanguage.ZH_HANS to CardTemplate.STARDEW -> "温和图鉴口吻，亲和但准确，强调观察与知识点"
        AppLanguage.EN to CardTemplate.ZELDA -> "high-tech compendium editorial voice: clear, rigorous, and readable"
        AppLanguage.EN to CardTemplate.DONT_STARVE -> "curiosity-first handbook voice: dense facts with approachable wording"
        AppLanguage.EN to CardTemplate.MONSTER_HUNTER -> "research dossier voice: structured, verifiable, and concise"
        AppLanguage.EN to CardTemplate.STARDEW -> "warm compendium voice: friendly, precise, and observation-driven"
        else -> "clear, accurate compendium voice"
    }

    /**
     * The numbering continues at 11 because buildPrompt's fixed rules stop at 10. The schema gains
     * the extra_attributes array only when there is at least one attribute.
     */
    private fun extraAttributePromptRules(extraAttributes: List<BookExtraAttributeDefinition>): PromptRules {
        if (extraAttributes.isEmpty()) {
            return PromptRules(
                rules = "",
                jsonSchema = """{"name":"...","summary":"..."}"""
            )
        }
        val attributeList = extraAttributes.mapIndexed { index, attribute ->
            "${index + 1}. ${attribute.name}"
        }.joinToString(separator = "\n")
        return PromptRules(
            rules = """
                11) 还需要补全这本图鉴书的额外属性。extra_attributes 必须恰好返回 ${extraAttributes.size} 项，不得省略、合并、改名、换序或新增属性。
                12) attribute_name 必须按下列顺序逐字匹配：
                $attributeList
                13) 每个属性只返回当前用户语言的 value；不要返回 zh_value 或 en_value。
                14) 如果属性无法完全确定，必须明确写出不确定 / uncertain，并说明依据的可见特征；不要返回空字符串。
            """.trimIndent(),
            jsonSchema = """{"name":"...","summary":"...","extra_attributes":[{"attribute_name":"...","value":"..."}]}"""
        )
    }

    /**
     * Names and values are trimmed, and entries with an empty name or value are dropped. Names are
     * compared case-insensitively under Locale.ROOT, and the first occurrence wins while list
     * order is kept. For example, "Color" followed by " color " keeps only the first.
     */
    private fun normalizeExtraAttributes(values: List<LocalizedGeneratedExtraAttribute>): List<LocalizedGeneratedExtraAttribute> {
        val seenNames = mutableSetOf<String>()
        return values.mapNotNull { attribute ->
            val attributeName = attribute.attributeName.trim()
            val value = attribute.value.trim()
            // seenNames.add runs only after both emptiness checks pass, so a dropped empty entry
            // never reserves its name.
            attributeName.lowercase(Locale.ROOT)
                .takeIf { value.isNotEmpty() && attributeName.isNotEmpty() && seenNames.add(it) }
                ?.let { attribute.copy(attributeName = attributeName, value = value) }
        }
    }

    /**
     * Collapses null, empty and whitespace-only values to the same "Unknown" placeholder.
     */
    private fun safeContextValue(value: String?): String = value?.trim().orEmpty().ifBlank { "Unknown" }

    /**
     * Every code-fence marker is removed wherever it appears, not only at the ends. If the
     * remaining text is not a bare object, the span from the first '{' to the last '}' is taken.
     * For example, `Here: {"a":1} done` yields `{"a":1}`.
     */
    private fun extractJsonObject(raw: String): String {
        val cleaned = raw.replace("```json", "").replace("```", "").trim()
        if (cleaned.startsWith("{") && cleaned.endsWith("}")) return cleaned

        val start = cleaned.indexOf('{')
        val end = cleaned.lastIndexOf('}')
        // Throws IllegalArgumentException when there is no opening brace or no closing brace after
        // it. Parsing itself can still fail later if the span is not valid JSON.
        require(start >= 0 && end > start) { "Missing JSON object in AI response." }
        return cleaned.substring(start, end + 1)
    }

    /**
     * Adapts the nullable lookup for required fields, so the error message names the single key
     * that was asked for.
     */
    private fun localizedText(
        jsonObject: JsonObject,
        language: AppLanguage,
        singleKey: String,
        zhKey: String,
        enKey: String
    ): String = jsonObject.localizedTextOrNull(language, singleKey, zhKey, enKey) ?: error("Missing generated $singleKey.")

    /**
     * The single key wins over both language keys; after that, the current language's key is
     * tried, then the other language's. For example, for EN a reply with only zh_name and en_name
     * returns en_name, and a reply with only zh_name returns the Chinese text.
     */
    private fun JsonObject.localizedTextOrNull(
        language: AppLanguage,
        singleKey: String,
        zhKey: String,
        enKey: String
    ): String? {
        val primaryKey = if (language == AppLanguage.ZH_HANS) zhKey else enKey
        val fallbackKey = if (language == AppLanguage.ZH_HANS) enKey else zhKey
        return string(singleKey)
            ?: string(primaryKey)
            ?: string(fallbackKey)
    }

    /**
     * Only JSON string primitives count; numbers, booleans, JSON null, arrays and objects give
     * null. A blank string also gives null, so callers fall through to the next key.
     */
    private fun JsonObject.string(key: String): String? {
        val primitive = this[key] as? JsonPrimitive ?: return null
        if (!primitive.isString) return null
        return primitive.content.trim().takeIf { it.isNotBlank() }
    }

    /**
     * Holds the optional numbered rules and the matching JSON schema, so buildPrompt can place
     * each in its own spot in the template.
     */
    private data class PromptRules(
        val rules: String,
        val jsonSchema: String
    )
}
