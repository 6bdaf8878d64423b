/*
 * Adapts a per-item span function into the index-based form a lazy grid asks for, passing the
 * grid's span scope through unchanged.
 */
package com.example.ui.components

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemSpanAtIndex(
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, idx: Int): GridItemSpan =
        span(scope, items[idx])
}
