/*
 * Adapts a key function of index and item into a single-index form, reading the item from the held
 * list on each call.
 */
package com.example.ui.screens

import com.example.data.RezkaItem
import kotlin.jvm.internal.Lambda

class IndexedItemKey(
    private val key: (Int, RezkaItem) -> Any,
    private val items: List<RezkaItem>
) : Lambda<Any>(1), (Int) -> Any {
    /**
     * An index outside the list throws IndexOutOfBoundsException.
     */
    private fun key(index: Int): Any = key.invoke(index, items[index])

    override fun invoke(index: Int): Any {
        return key(index)
    }
}
