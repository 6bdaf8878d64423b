package com.example.ui.screens

class CatalogGridItemType(private val items: List<Any>) : (Int) -> Any? {
    // No content type is used; the item is still read so an invalid index fails here.
    override fun invoke(index: Int): Any? {
        items[index]
        // A null type for every index puts all items in one content type.
        return null
    }
}
