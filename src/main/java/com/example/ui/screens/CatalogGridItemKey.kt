/*
 * Derives a grid item key from an index by passing the index and its item to key.
 */
package com.example.ui.screens

class CatalogGridItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
