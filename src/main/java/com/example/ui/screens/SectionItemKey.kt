/*
 * Turns an (index, section) key function into an index-only one by looking up items[index].
 */
package com.example.ui.screens

import com.example.data.RezkaCareerSection

class SectionItemKey(
    private val key: (index: Int, item: RezkaCareerSection) -> Any,
    private val items: List<RezkaCareerSection>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
