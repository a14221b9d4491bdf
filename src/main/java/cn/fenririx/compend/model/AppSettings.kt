/*
 * Holds the app's user preferences as one immutable value; kotlinx.serialization fills any field
 * absent from decoded data with its default.
 */
package cn.fenririx.compend.model

import kotlinx.serialization.Serializable

/**
 * The language default is computed by defaultForSystem on each construction, not fixed once.
 */
@Serializable
data class AppSettings(
    val defaultTemplate: CardTemplate = CardTemplate.ZELDA,
    val aiProvider: AIProviderKind = AIProviderKind.OPEN_AI,
    val openAIModel: String = "qwen3-vl-flash",
    val geminiModel: String = "unused",
    val language: AppLanguage = AppLanguage.defaultForSystem(),
    val bookshelfLayout: Int = 2,
    val bookDetailEntryLayout: Int = 3
)
