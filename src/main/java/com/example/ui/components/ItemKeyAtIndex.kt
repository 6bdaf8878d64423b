/*
 * Adapts a per-item key function into one looked up by list index.
 */
package com.example.ui.components

private class ItemKeyAtIndex(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(items[idx])
}
