/*
 * Gives every movie index the same null content type, after bounds-checking through items[index].
 */
package com.example.ui.screens

import com.example.data.RezkaItem

class MoviesItemContentType(
    private val items: List<RezkaItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
