package cn.fenririx.compend

/**
 * 详情内容在边缘拖动时的偏移：取拖动量的四分之一。
 */
internal val entryDetailEdgeDragContentOffset: (Int) -> Int = { it / 4 }
