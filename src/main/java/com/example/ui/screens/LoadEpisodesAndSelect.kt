/*
 * Reloads the seasons for a chosen translator and carries the current season and episode selection
 * over to them. The current selection is read from the seasons in use before the load. The new
 * list then replaces the dynamic seasons, and the season and episode are matched against it,
 * falling back to the first of each.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.RezkaDetail
import com.example.data.Season
import com.example.data.Translator
import com.example.ui.RezkaViewModel

import java.util.Locale

internal suspend fun RezkaViewModel.loadEpisodesAndSelect(
    detail: RezkaDetail,
    translator: Translator,
    effectiveSeasons: List<Season>,
    selectedSeasonId: MutableState<Int?>,
    selectedEpisodeId: MutableState<String?>,
    dynamicSeasons: MutableState<List<Season>>
) {
    val loadedSeasons = getEpisodesForTranslator(detail.numericPostId, translator.id, translator.url)
    // An empty load leaves the season list and both selections unchanged.
    if (loadedSeasons.isEmpty()) return

    val effectiveSeason = effectiveSeasons.firstOrNull { it.id == selectedSeasonId.value }
    val effectiveSeasonName = effectiveSeason?.name.orEmpty()
    val effectiveEpisode = effectiveSeasons
        .firstOrNull { it.id == selectedSeasonId.value }
        ?.episodes
        ?.firstOrNull { it.id == selectedEpisodeId.value }
    val effectiveEpisodeName = effectiveEpisode?.name.orEmpty()
    // If the episode is not found in the current seasons, the raw selected id is still used for
    // matching.
    val effectiveEpisodeId = effectiveEpisode?.id ?: selectedEpisodeId.value.orEmpty()
    dynamicSeasons.value = loadedSeasons

    // Match the previously selected season by name, otherwise by the number in its name
    val matchedSeason = loadedSeasons.firstOrNull { season ->
        season.name.trim().lowercase(Locale.ROOT) == effectiveSeasonName.trim().lowercase(Locale.ROOT) ||
            Regex("\\d+").find(season.name)?.value.let { n -> n != null && n == Regex("\\d+").find(effectiveSeasonName)?.value }
    } ?: loadedSeasons.first()

    // The first loaded season that matches wins. For example, 'Part 2' matches a previous 'Season
    // 2', because the first number in each name is '2'.
    selectedSeasonId.value = matchedSeason.id
    val matchedEpisode = findMatchingEpisode(
        effectiveEpisodeId,
        effectiveEpisodeName,
        matchedSeason.episodes
    ) ?: matchedSeason.episodes.firstOrNull()
    // Null when the matched season has no episodes.
    selectedEpisodeId.value = matchedEpisode?.id
}
