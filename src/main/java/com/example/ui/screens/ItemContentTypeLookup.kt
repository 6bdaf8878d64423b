package com.example.ui.screens

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The content type comes from the item at index and may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
