package cn.fenririx.compend

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import cn.fenririx.compend.model.CompendiumBook

/**
 * Adapts a span function that takes the grid scope, the index and the book into the two-argument
 * span callback the lazy grid expects. The book is fetched from items by index, and the span
 * decision stays with the supplied function.
 */
internal class BookshelfItemSpan(
    private val span: (LazyGridItemSpanScope, Int, CompendiumBook) -> GridItemSpan,
    private val items: List<CompendiumBook>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
