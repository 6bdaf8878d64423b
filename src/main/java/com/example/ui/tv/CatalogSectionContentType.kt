/*
 * Gives every section entry a null content type, and an index out of range throws.
 */
package com.example.ui.tv

private class CatalogSectionContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
