/*
 * Single-constant enum: every value of this type means confirmation is required.
 */
package cn.fenririx.compend

enum class EntryDeletionFlow {
    CONFIRMATION_REQUIRED,
}
