/*
 * Vision task kinds, each carrying a fixed raw string value.
 */
package cn.fenririx.compend

enum class QwenVisionTaskType(val rawValue: String) {
    COMPENDIUM_CARD("compendium_card"),
    EXTRA_ATTRIBUTES("extra_attributes")
}
