/*
 * When the translator changes, fetches that translator's seasons and moves the selection onto the
 * matching season and episode. The current season and episode are found in effectiveSeasons by the
 * selected ids. Then dynamicSeasons is replaced, and the season is matched by trimmed, lowercased
 * name or by the first run of digits in its name. If the fetch returns nothing, no state changes.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.RezkaDetail
import com.example.data.Season
import com.example.data.Translator
import com.example.ui.RezkaViewModel

internal suspend fun selectSeasonAndEpisode(model: RezkaViewModel, detail: RezkaDetail, trans: Translator, effectiveSeasons: List<Season>, selectedSeasonId: MutableState<Int?>, selectedEpisodeId: MutableState<String?>, dynamicSeasons: MutableState<List<Season>>) {
    val dubLoaded = model.getEpisodesForTranslator(
        detail.numericPostId,
        trans.id,
        trans.url
    )
    if (dubLoaded.isNotEmpty()) {
        val currentSeasonName = effectiveSeasons.find { it.id == selectedSeasonId.value }?.name ?: ""
        val activeEpisode = effectiveSeasons.find { it.id == selectedSeasonId.value }?.episodes?.find { it.id == selectedEpisodeId.value }
        val currentEpisodeName = activeEpisode?.name ?: ""
        // If the selected episode is not in effectiveSeasons, the raw selected id is still used
        // for matching.
        val currentEpisodeId = activeEpisode?.id ?: selectedEpisodeId.value ?: ""

        dynamicSeasons.value = dubLoaded

        // Match the season by normalized name, or else by the first number in its name
        val finalSeasonToSelect = dubLoaded.find { 
            it.name.trim().lowercase() == currentSeasonName.trim().lowercase() || 
            Regex("\\d+").find(it.name)?.value.let { n -> n != null && n == Regex("\\d+").find(currentSeasonName)?.value } 
        } ?: dubLoaded.first()
        // first() cannot throw here, because dubLoaded was checked as non-empty.
        selectedSeasonId.value = finalSeasonToSelect.id

        val bestEpisode = findMatchingEpisode(
            currentEpisodeId,
            currentEpisodeName,
            finalSeasonToSelect.episodes
        )
            ?: finalSeasonToSelect.episodes.firstOrNull()

        // This becomes null when the chosen season has no episodes.
        selectedEpisodeId.value = bestEpisode?.id
    }
}
