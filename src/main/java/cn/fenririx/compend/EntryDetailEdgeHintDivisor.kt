package cn.fenririx.compend

/**
 * 详情边缘提示使用的尺寸换算：取输入值的四分之一。
 */
internal val entryDetailEdgeHintDivisor: (Int) -> Int = { it / 4 }
