/*
 * Builds a list item key from the book's id and ignores the position index.
 */
package cn.fenririx.compend

import cn.fenririx.compend.model.CompendiumBook

internal object BookIdKey : Function2<Int, CompendiumBook, Any> {
    override fun invoke(
        index: Int,
        item: CompendiumBook,
    ): Any = item.id
}
