/*
 * Maps an index to a key by applying key to that item.
 */
package com.example.ui.tv

private class ItemsKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
