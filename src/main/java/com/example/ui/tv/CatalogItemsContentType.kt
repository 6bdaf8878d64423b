/*
 * Content-type lambda for catalog items that gives every item a null type.
 */
package com.example.ui.tv

import com.example.data.CollectionItem

private class CatalogItemsContentType(
    private val items: List<CollectionItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
