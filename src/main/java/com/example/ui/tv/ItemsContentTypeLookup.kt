/*
 * Turns a per-item content-type function into an index-based one by reading the item from items.
 */
package com.example.ui.tv

private class ItemsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
