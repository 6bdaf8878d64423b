/*
 * Fetches the seasons for a newly chosen translator and restarts playback at the closest matching
 * season and episode, keeping the given position. When the fetch returns seasons, they replace
 * dynamicSeasons; otherwise the passed seasonsList is searched. The chosen ids are written to
 * selectedSeasonId and selectedEpisodeId before startPlayback runs. Any other error still switches
 * playback to the new translator at the current ids.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.Episode
import com.example.data.RezkaDetail
import com.example.data.Season
import com.example.data.Translator
import com.example.ui.RezkaViewModel
import java.util.concurrent.CancellationException

internal suspend fun loadEpisodesAndStartPlayback(
    model: RezkaViewModel, currentDetail: RezkaDetail, newTrans: Translator, seasonsList: List<Season>, curSeason: Season?, curEpisodes: List<Episode>, curEpisodeIndex: Int,
    startPlayback: (Translator, Int, String, Long) -> Unit,
    currentPosMs: Long,
    isDecryptingStreams: MutableState<Boolean>, dynamicSeasons: MutableState<List<Season>>, selectedSeasonId: MutableState<Int?>, selectedEpisodeId: MutableState<String?>) {
    isDecryptingStreams.value = true
    try {
        val freshLoaded = model.getEpisodesForTranslator(
            currentDetail.numericPostId,
            newTrans.id,
            newTrans.url
        )
        val effectiveSeasons = if (freshLoaded.isNotEmpty()) {
            dynamicSeasons.value = freshLoaded
            freshLoaded
        } else {
            seasonsList
        }
        
        // For example, "Part 2" matches "Season 2" by number, and "season 2 " matches by name, but
        // "Season 12" does not match "Season 1".
        val expectedDubSeasonName = curSeason?.name ?: ""
        // getOrNull keeps an out-of-range curEpisodeIndex from throwing; the episode name and id
        // then become blank.
        val expectedDubEpisodeName = curEpisodes.getOrNull(curEpisodeIndex)?.name ?: ""
        val expectedDubEpisodeId = curEpisodes.getOrNull(curEpisodeIndex)?.id ?: ""

        // Match the season by normalized name, or else by the first number in its name
        val targetSeason = effectiveSeasons.find { 
            // Names that both lack digits match only by name.
            it.name.trim().lowercase() == expectedDubSeasonName.trim().lowercase() || 
            Regex("\\d+").find(it.name)?.value.let { n -> n != null && n == Regex("\\d+").find(expectedDubSeasonName)?.value } 
        } ?: effectiveSeasons.firstOrNull()
        
        // With no seasons at all, the id falls back to the current season's id, then to 1.
        val targetSeasonId = targetSeason?.id ?: curSeason?.id ?: 1
        // If findMatchingEpisode returns null, the target season's first episode is used.
        val matchingEpisode = targetSeason?.let { season ->
            findMatchingEpisode(
                expectedDubEpisodeId,
                expectedDubEpisodeName,
                season.episodes
            )
        } ?: targetSeason?.episodes?.firstOrNull()
        // If no episode was found, the previous episode id is reused, or "1" when it was blank.
        val targetEpisodeId = matchingEpisode?.id ?: (if (expectedDubEpisodeId.isEmpty()) "1" else expectedDubEpisodeId)

        selectedSeasonId.value = targetSeasonId
        selectedEpisodeId.value = targetEpisodeId

        startPlayback(newTrans, targetSeasonId, targetEpisodeId, currentPosMs)
    } catch (e: Exception) {
        // Cancellation stops here. On any other failure, playback still switches to the new
        // translator at the previous season and episode.
        if (e is CancellationException) throw e
        startPlayback(
            newTrans,
            curSeason?.id ?: 1,
            curEpisodes.getOrNull(curEpisodeIndex)?.id ?: "1",
            currentPosMs
        )
    }
}
