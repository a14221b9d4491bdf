package cn.fenririx.compend

/**
 * balance is the wallet balance returned with the reply.
 */
data class GenerationPayload(
    val rawContent: String,
    val balance: Long,
)
