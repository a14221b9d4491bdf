package cn.fenririx.compend

/**
 * balance is Long, so comparing with Int token counts needs widening.
 */
data class GenerationPayload(
    val rawContent: String,
    val balance: Long,
)
