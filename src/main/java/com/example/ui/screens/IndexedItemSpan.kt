/*
 * Adapts a span function of index and item into the scope-plus-index form that grid span callbacks
 * take, fetching the item from the held list on each call.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.example.data.RezkaItem
import kotlin.jvm.internal.Lambda

class IndexedItemSpan(
    private val span: LazyGridItemSpanScope.(Int, RezkaItem) -> GridItemSpan,
    private val items: List<RezkaItem>
) : Lambda<GridItemSpan>(2), (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope is passed through unchanged, and an index outside the list throws.
     */
    private fun span(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span.invoke(scope, index, items[index])

    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, index)
    }
}
