package cn.fenririx.compend

/**
 * canStart tells whether the balance covers requiredTokens, the most a generation can charge.
 */
data class GenerationBalanceCheck(
    val canStart: Boolean,
    val requiredTokens: Int,
)
