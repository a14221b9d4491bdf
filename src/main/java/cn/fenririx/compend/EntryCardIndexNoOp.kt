package cn.fenririx.compend

/**
 * 词条卡片的默认空回调（Int 参数，无动作）。
 */
internal val entryCardIndexNoOp: (Int) -> Unit = {}
