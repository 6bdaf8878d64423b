package com.example.ui.screens

/**
 * index must lie within items, otherwise List.get throws IndexOutOfBoundsException.
 */
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])

}
