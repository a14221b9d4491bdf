/*
 * Two directions for moving from one entry detail to a neighbour.
 */
package cn.fenririx.compend

enum class EntryDetailEdgeNavigationAction {
    PREVIOUS,
    NEXT,
}
