/*
 * Has the view model load an item's detail from its url.
 */
package com.example.ui

import com.example.data.RezkaItem

suspend fun preloadSelectedMovie(
    model: RezkaViewModel,
    item: RezkaItem
) {
    model.executeLoadDetail(item.url, item)
}
