package com.example.ui.tv

/**
 * Every valid index gets the same null content type.
 */
private class ItemsIndexedNullContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Accessed only for the bounds check
        items[index]
        return null
    }
}
