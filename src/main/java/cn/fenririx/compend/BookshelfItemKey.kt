package cn.fenririx.compend

import cn.fenririx.compend.model.CompendiumBook

/**
 * Adapts a key function over index and book to the grid's index-only key callback by fetching the
 * book from items.
 */
internal class BookshelfItemKey(
    private val key: (Int, CompendiumBook) -> Any,
    private val items: List<CompendiumBook>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
