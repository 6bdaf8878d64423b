package com.example.ui.tv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.example.data.CollectionItem

private class CatalogItemsSpan(
    private val span: (LazyGridItemSpanScope.(index: Int, item: CollectionItem) -> GridItemSpan),
    private val items: List<CollectionItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan {
        val index = p2
        // Calls span with the scope as receiver, plus the index and its item. An out-of-range
        // index throws.
        return span(p1, index, items[index])
    }
}
