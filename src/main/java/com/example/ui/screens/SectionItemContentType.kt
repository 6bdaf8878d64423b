/*
 * Gives every section index the same null content type, after bounds-checking through
 * items[index].
 */
package com.example.ui.screens

import com.example.data.RezkaCareerSection

class SectionItemContentType(
    private val items: List<RezkaCareerSection>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
