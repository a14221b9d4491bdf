/*
 * Lists AI provider kinds, which serialize as "openAI" and "gemini" rather than their constant
 * names.
 */
package cn.fenririx.compend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AIProviderKind {
    @SerialName("openAI")
    OPEN_AI,

    @SerialName("gemini")
    GEMINI,
}
