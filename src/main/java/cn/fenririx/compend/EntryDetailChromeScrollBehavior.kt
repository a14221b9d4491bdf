/*
 * Single-constant enum naming a fixed top bar as the detail scroll behavior.
 */
package cn.fenririx.compend

enum class EntryDetailChromeScrollBehavior {
    FIXED_TOP_BAR,
}
