package com.example.ui.screens

import com.example.data.RezkaItem
import kotlin.jvm.internal.Lambda

class IndexedItemType(

    private val items: List<RezkaItem>
) : Lambda<Any?>(1), (Int) -> Any? {
    // Items share no content type; the lookup only checks the index
    private fun type(index: Int): Any? {
        // The lookup still throws for an index outside items.
        items[index]
        return null
    }

    override fun invoke(index: Int): Any? {
        return type(index)
    }
}
