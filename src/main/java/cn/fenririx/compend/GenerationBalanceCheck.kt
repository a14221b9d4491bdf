package cn.fenririx.compend

/**
 * requiredTokens is Int while GenerationPayload.balance is Long; widen before comparing.
 */
data class GenerationBalanceCheck(
    val canStart: Boolean,
    val requiredTokens: Int,
)
