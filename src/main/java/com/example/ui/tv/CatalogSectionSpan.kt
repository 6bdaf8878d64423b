/*
 * The same span adapter for untyped section entries: the scope becomes the lambda's receiver and
 * items[index] its item argument.
 */
package com.example.ui.tv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class CatalogSectionSpan(
    private val span: (LazyGridItemSpanScope.(index: Int, item: Any?) -> GridItemSpan),
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, index, items[index])
    }
}
