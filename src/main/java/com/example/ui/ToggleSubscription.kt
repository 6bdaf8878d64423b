/*
 * Flips a series or movie subscription for an item. Unsubscribing deletes it by id, tells
 * FirebaseSyncManager and reports (false, 0, 0). Subscribing builds a starting season, episode and
 * label from the detail when one is given, otherwise from the item. It then stores a
 * SeriesSubscriptionEntity, syncs it and reports true with that season and episode.
 */
package com.example.ui

import com.example.data.FirebaseSyncManager
import com.example.data.RezkaDetail
import com.example.data.RezkaItem
import com.example.data.RezkaService
import com.example.data.RezkaType
import com.example.data.SeriesSubscriptionEntity

internal suspend fun toggleSubscription(
    isSubscribed: Boolean, model: RezkaViewModel, item: RezkaItem,
    onResult: ((Boolean, Int, Int) -> Unit)?,
    detail: RezkaDetail?, selectedTranslatorId: String?
) {
    if (isSubscribed) {
        model.repository.removeSubscription(item.id)
        FirebaseSyncManager.onSubscriptionRemoved(item.id)
        onResult?.invoke(false, 0, 0)
    } else {
        // Detail values win over item values here and below, since the detail may be missing.
        val type = detail?.type ?: item.type
        val isMovie = type == RezkaType.MOVIE
        // Without a detail, the title counts as upcoming when its lowercased subtitle contains any
        // of three fixed phrases.
        val isUpcoming = if (detail != null) !detail.isReleased else item.subtitle.lowercase().let {
            it.contains("скоро") || it.contains("в ожидании") || it.contains("ожидается")
        }

        // Defaults of season 1, episode 1 remain when no season or episode data is found.
        var initialSeason = 1
        var initialEpisode = 1
        var initialEpisodeTitle = "Серия 1"

        if (isMovie) {
            if (!isUpcoming) {
                initialEpisodeTitle = "Фильм вышел"
                initialSeason = 1
                initialEpisode = 1
            } else {
                // Upcoming titles, both movies and series, start at season 0, episode 0.
                initialSeason = 0
                initialEpisode = 0
                initialEpisodeTitle = "Ожидается выход фильма"
            }
        } else {
            if (!isUpcoming) {
                val seasons = detail?.seasons ?: emptyList()
                if (seasons.isNotEmpty()) {
                    // Takes the highest season id, so seasons 1, 2 and 3 give 3, then looks that
                    // season up to read its episodes.
                    initialSeason = seasons.maxOfOrNull { it.id } ?: 1
                    val maxSeason = seasons.find { it.id == initialSeason }
                    val episodes = maxSeason?.episodes ?: emptyList()
                    if (episodes.isNotEmpty()) {
                        // Episode number is the first digit run in the id, falling back to the name
                        initialEpisode = episodes.mapNotNull { 
                            Regex("\\d+").find(it.id)?.value?.toIntOrNull()
                                ?: Regex("\\d+").find(it.name)?.value?.toIntOrNull()
                        }.maxOrNull() ?: episodes.size
                        // The label comes from the last episode in list order, which need not be
                        // the highest-numbered one.
                        initialEpisodeTitle = episodes.lastOrNull()?.name ?: "Серия $initialEpisode"
                    } else {
                        initialEpisode = 1
                        initialEpisodeTitle = "Серия 1"
                    }
                } else {
                    initialSeason = 1
                    initialEpisode = 1
                    initialEpisodeTitle = "Серия 1"
                }
            } else {
                initialSeason = 0
                initialEpisode = 0
                initialEpisodeTitle = "Сериал еще не вышел"
            }
        }

        // The numeric post id falls back from the detail to the item url, then the item id; the
        // translator falls back from the selection to the first listed translator, then to an
        // empty string.
        val sub = SeriesSubscriptionEntity(
            id = item.id,
            title = detail?.title?.takeIf { it.isNotBlank() } ?: item.title,
            imageUrl = detail?.imageUrl?.takeIf { it.isNotBlank() } ?: item.imageUrl,
            url = item.url,
            type = (detail?.type ?: item.type).name,
            numericPostId = (detail?.numericPostId?.takeIf { it.isNotBlank() } 
                ?: RezkaService.extractNumericId(item.url).takeIf { it.isNotBlank() } 
                ?: RezkaService.extractNumericId(item.id)),
            translatorId = selectedTranslatorId?.takeIf { it.isNotBlank() } ?: detail?.translators?.firstOrNull()?.id ?: "",
            lastKnownSeason = initialSeason,
            lastKnownEpisode = initialEpisode,
            lastEpisodeName = initialEpisodeTitle,
            subscribedAt = System.currentTimeMillis(),
            lastCheckedAt = System.currentTimeMillis(),
            hasUnseenUpdate = false
        )
        model.repository.addSubscription(sub)
        FirebaseSyncManager.onSubscriptionAdded(sub)
        // Reports 0, 0 for upcoming titles, otherwise the starting season and episode.
        onResult?.invoke(true, initialSeason, initialEpisode)
    }
}
