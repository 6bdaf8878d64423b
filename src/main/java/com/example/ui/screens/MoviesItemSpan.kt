/*
 * Adapts an item-aware span function to the grid's (scope, index) signature by fetching
 * items[index] and forwarding scope, index and item unchanged.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.example.data.RezkaItem

class MoviesItemSpan(
    private val span: (LazyGridItemSpanScope, index: Int, item: RezkaItem) -> GridItemSpan,
    private val items: List<RezkaItem>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(lazyGridItemSpanScope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // An index outside items throws before span is called.
        return span(lazyGridItemSpanScope, index, items[index])
    }
}
