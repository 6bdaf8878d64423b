/*
 * Turns an (index, item) key function into an index-only one by looking up items[index].
 */
package com.example.ui.screens

import com.example.data.RezkaItem

class MoviesItemKey(
    private val key: (index: Int, item: RezkaItem) -> Any,
    private val items: List<RezkaItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
