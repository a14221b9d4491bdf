/*
 * Names the three entry detail top bar items: back, index, edit.
 */
package cn.fenririx.compend

enum class EntryDetailTopBarItem {
    BACK,
    INDEX,
    EDIT,
}
