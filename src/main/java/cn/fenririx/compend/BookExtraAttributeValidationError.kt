/*
 * Two error cases for attribute validation: BLANK_NAME and DUPLICATE_NAME.
 */
package cn.fenririx.compend

internal enum class BookExtraAttributeValidationError {
    BLANK_NAME,
    DUPLICATE_NAME
}
