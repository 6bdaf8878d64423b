package com.example.ui.tv

private class CatalogSectionType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        // Throws on a bad index, and every section type is null.
        items[p1]
        return null
    }
}
