/*
 * Content-type callback for the grid that reads items at the index, so a bad index throws, and
 * then always returns null.
 */
package cn.fenririx.compend

import cn.fenririx.compend.model.CompendiumBook

internal class BookshelfItemContentType(
    private val items: List<CompendiumBook>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
