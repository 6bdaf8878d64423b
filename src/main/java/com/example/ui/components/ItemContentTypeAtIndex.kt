/*
 * Adapts a per-item content-type function into one looked up by list index.
 */
package com.example.ui.components

private class ItemContentTypeAtIndex(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
