/*
 * Works out which season, episode and start position to play, saves a watch-progress entry for
 * online titles, fetches stream URLs through the view model and sends them down one of three
 * paths: a quality-choice dialog, the in-app player or an external player. It talks to the UI only
 * by writing the Compose state holders it is given. Every path except coroutine cancellation
 * clears isFetchingStreamsForPlay and isDecryptingStreams. If no streams come back, or a
 * non-cancellation exception is thrown, it shows a toast and, for the internal player, closes it
 * and resets the screen orientation to unspecified.
 */
package com.example.ui.screens

import android.app.Activity
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.ExternalPlayerManager
import com.example.data.NetworkMonitor
import com.example.data.OfflineProgressManager
import com.example.data.RezkaService
import com.example.data.StreamUrl
import java.util.concurrent.CancellationException

internal suspend fun startPlaybackStreams(
    detail: com.example.data.RezkaDetail?,
    item: com.example.data.RezkaItem,
    effectiveEpisode: String,
    viewModel: com.example.ui.RezkaViewModel,
    effectiveSeason: Int,
    customStartPos: Long?,
    context: android.content.Context,
    isSeries: Boolean,
    translator: com.example.data.Translator,
    isAskQuality: Boolean,
    titleText: String,
    subtitleText: String,
    isInternalPlayer: Boolean,
    activity: Activity?,
    dynamicSeasons: MutableState<List<com.example.data.Season>>,
    isFetchingStreamsForPlay: MutableState<Boolean>,
    pendingStreamsForDialog: MutableState<List<com.example.data.StreamUrl>>,
    pendingPlayTitle: MutableState<String>,
    pendingPlaySubtitle: MutableState<String>,
    pendingPlayStartPos: MutableState<Long>,
    isDecryptingStreams: MutableState<Boolean>,
    defaultQuality: State<String>,
    selectedPlayer: State<String>,
    playerStartPosition: MutableState<Long>,
    initialQualityIndex: MutableIntState,
    activePlayerStreams: MutableState<List<StreamUrl>?>,
    isPlayerOpen: MutableState<Boolean>
) {
    try {
        // Uses the detail's numeric post id when it is non-empty, otherwise the item id. This id
        // is used only for the stream request.
        val numericId = detail?.numericPostId?.takeIf { it.isNotEmpty() } ?: item.id
        // Seasons loaded at runtime take priority over those in detail. If the requested season is
        // missing, the first available season is used.
        val availableSeasons = dynamicSeasons.value.ifEmpty { detail?.seasons ?: emptyList() }
        val selectedSeason = availableSeasons.find { it.id == effectiveSeason } ?: availableSeasons.firstOrNull()
        val episodes = selectedSeason?.episodes ?: emptyList()
        val episodeIdx = episodes.indexOfFirst { it.id == effectiveEpisode }
        // If there is no exact id match, episodeIdx stays -1 even when findMatchingEpisode finds
        // an episode. The index calculation below has its own fallback for that case.
        val selectedEpisode = episodes.find { it.id == effectiveEpisode } ?: findMatchingEpisode(effectiveEpisode, effectiveEpisode, episodes)
        // When no episode is resolved, a blank or "0" requested episode becomes "1".
        val epId = selectedEpisode?.id ?: if (effectiveEpisode.isNotBlank() && effectiveEpisode != "0") effectiveEpisode else "1"

        // The progress lookup widens step by step: first the exact requested episode, then the
        // resolved epId, then any saved progress for the item.
        var savedProgressInfo = viewModel.getSavedProgressForEpisode(item.id, effectiveSeason, effectiveEpisode)
        if (savedProgressInfo == null) savedProgressInfo = viewModel.getSavedProgressForEpisode(item.id, effectiveSeason, epId)
        if (savedProgressInfo == null) savedProgressInfo = viewModel.getSavedProgress(item.id)

        // The title counts as online only when the network is up and the item either has a URL or
        // lacks the offline rating marker. Otherwise it is treated as offline media.
        val isMirror = NetworkMonitor.isOnline.value && (item.url.isNotBlank() || item.rating != "Офлайн")
        val isOfflineMedia = if (!isMirror) {
            true // Definitely offline
        } else {
            detail?.rating == "Офлайн" || viewModel.hasOfflineMedia(item.id)
        }

        // An explicit customStartPos always overrides both progress sources.
        val startPos = customStartPos ?: if (isOfflineMedia) {
            OfflineProgressManager.getOfflineEpisodeProgress(context, item.id, effectiveSeason, effectiveEpisode, item.title)
        } else {
            // Saved progress is used only if it matches the season and episode (films skip that
            // check) and is not within 5 s of the end. For example, with duration 600000 and
            // progress 597000, the test 597000 < 595000 fails, so playback starts at 0.
            if (savedProgressInfo != null && (savedProgressInfo.season == effectiveSeason || !isSeries) &&
                (savedProgressInfo.episode == effectiveEpisode || savedProgressInfo.episode == epId || !isSeries) &&
                (savedProgressInfo.durationMs <= 0 || savedProgressInfo.progressMs < savedProgressInfo.durationMs - 5000)) {
                savedProgressInfo.progressMs
            } else 0L
        }

        if (!isOfflineMedia) {
            if (isSeries) {
                // The absolute episode number adds the episode counts of all lower-numbered
                // seasons. For example, with seasons of 10 and 8 episodes, the third episode of
                // season 2 gives 10 + 3 = 13.
                val prevEpCount = availableSeasons.filter { it.id < (selectedSeason?.id ?: 1) }.sumOf { it.episodes?.size ?: 0 }
                val epObj = selectedEpisode ?: episodes.firstOrNull()
                val epIdx = episodeIdx.takeIf { it >= 0 }?.plus(1) ?: episodes.indexOfFirst { it.id == (epObj?.id ?: epId) }.takeIf { it >= 0 }?.plus(1) ?: 1
                val totalCurrentEp = (prevEpCount + epIdx).coerceAtLeast(1)
                val totalSeriesEp = availableSeasons.sumOf { it.episodes?.size ?: 0 }.coerceAtLeast(1)
                // Progress is saved before the streams are fetched, so the entry is written even
                // if the fetch later fails.
                viewModel.saveWatchProgress(item.id, item.title, item.imageUrl, "Сезон ${selectedSeason?.id ?: effectiveSeason}, Серия $epId", item.url, translator.id, translator.name, selectedSeason?.id ?: effectiveSeason, epId, startPos, savedProgressInfo?.durationMs ?: 0L, totalSeriesEp, totalCurrentEp, availableSeasons.size.coerceAtLeast(1))
            } else {
                viewModel.saveWatchProgress(item.id, item.title, item.imageUrl, "Фильм", item.url, translator.id, translator.name, 0, "", startPos, savedProgressInfo?.durationMs ?: 0L, 1, 1, 1)
            }
        }

        // The request uses the raw effectiveSeason and effectiveEpisode, not the resolved season
        // or epId.
        val streams = viewModel.getStreamUrls(numericId, translator.id, isSeries, effectiveSeason, effectiveEpisode)

        isFetchingStreamsForPlay.value = false
        if (streams.isNotEmpty()) {
            // In ask mode the code only stores the streams and playback metadata for the dialog.
            // Nothing starts playing here.
            if (isAskQuality) {
                pendingStreamsForDialog.value = streams
                pendingPlayTitle.value = titleText
                pendingPlaySubtitle.value = subtitleText
                pendingPlayStartPos.value = startPos
                isDecryptingStreams.value = false
            } else {
                if (isInternalPlayer) {
                    val initQ = RezkaService.findBestQualityIndex(streams, defaultQuality.value)
                    playerStartPosition.value = startPos
                    initialQualityIndex.intValue = initQ
                    // Assigned after the start position and quality index, so anything reading the
                    // streams finds both values already set.
                    activePlayerStreams.value = streams
                    isDecryptingStreams.value = false
                } else {
                    isDecryptingStreams.value = false
                    val qIdx = RezkaService.findBestQualityIndex(streams, defaultQuality.value)
                    // Falls back to the first stream if the index is out of range.
                    val bStream = if (qIdx >= 0 && qIdx < streams.size) streams[qIdx] else streams.first()
                    ExternalPlayerManager.launchPlayback(context, bStream.url, titleText, subtitleText, startPos, bStream.subtitles, selectedPlayer.value)
                }
            }
        } else {
            isDecryptingStreams.value = false
            Toast.makeText(context, "Не удалось получить ссылки на видео", Toast.LENGTH_SHORT).show()
            // Closes the internal player, clears its streams and hands orientation control back to
            // the system.
            if (isInternalPlayer) {
                isPlayerOpen.value = false
                activePlayerStreams.value = null
                activity?.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
    } catch (e: Exception) {
        // On cancellation no state is touched, so the loading flags keep their current values.
        if (e !is CancellationException) {
            isFetchingStreamsForPlay.value = false
            isDecryptingStreams.value = false
            Toast.makeText(context, "Ошибка сети при загрузке плеера", Toast.LENGTH_SHORT).show()
            if (isInternalPlayer) {
                isPlayerOpen.value = false
                activePlayerStreams.value = null
                activity?.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
    }
}
