/*
 * Turns an (index, item) key function into an index-only key over a list of untyped entries.
 */
package com.example.ui.tv

private class CatalogSectionKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>
) :
    (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
