/*
 * Turns a per-item span lambda, which takes LazyGridItemSpanScope as its receiver, into the grid's
 * (scope, index) span signature by also passing items[index].
 */
package com.example.ui.tv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.example.data.CollectionItem

private class CatalogItemsSpan(
    private val span: (LazyGridItemSpanScope.(index: Int, item: CollectionItem) -> GridItemSpan),
    private val items: List<CollectionItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, index, items[index])
    }
}
