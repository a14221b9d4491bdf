package cn.fenririx.compend

private const val EntryDetailEdgeArmingTranslation = 96f

private const val EntryDetailEdgeHintTranslation = 34f
