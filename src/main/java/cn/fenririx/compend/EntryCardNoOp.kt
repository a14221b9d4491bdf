package cn.fenririx.compend

/**
 * 词条卡片的默认空回调（无动作）。
 */
internal val entryCardNoOp: () -> Unit = {}
