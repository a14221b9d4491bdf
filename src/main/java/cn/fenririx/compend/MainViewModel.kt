package cn.fenririx.compend

/**
 * Private at file level, so only code in this file can reference this value.
 */
private const val INVALID_ANDROID_ID_VALUE = "9774d56d682e549c"
