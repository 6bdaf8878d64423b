/*
 * Turns a key function over (index, item) into the grid's index-only key by looking up
 * items[index].
 */
package com.example.ui.tv

import com.example.data.CollectionItem

private class CatalogItemsKey(
    private val key: (index: Int, item: CollectionItem) -> Any,
    private val items: List<CollectionItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
