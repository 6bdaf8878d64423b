/*
 * Flips an item's favorite state: when isFav is true it deletes the favorite by id, otherwise it
 * copies the item's fields into a FavoriteEntity and inserts it, storing the enum type by name;
 * each branch updates the repository before notifying FirebaseSyncManager.
 */
package com.example.ui

import com.example.data.FavoriteEntity
import com.example.data.FirebaseSyncManager
import com.example.data.RezkaItem

internal suspend fun toggleFavorite(isFav: Boolean, model: RezkaViewModel, item: RezkaItem) {
    if (isFav) {
        model.repository.removeFavorite(item.id)
        FirebaseSyncManager.onFavoriteRemoved(item.id)
    } else {
        val fav = FavoriteEntity(
            id = item.id, title = item.title, subtitle = item.subtitle,
            imageUrl = item.imageUrl, rating = item.rating, url = item.url,
            type = item.type.name
        )
        model.repository.insertFavoriteEntity(fav)
        FirebaseSyncManager.onFavoriteAdded(fav)
    }
}
