package com.example.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import org.jsoup.Jsoup

/** How many episodes and seasons a series has on the site now. */
object SeriesUpdateEngine {
    data class LatestEpisode(val isSuccess: Boolean, val totalEpisodes: Int, val totalSeasons: Int)

    /** A voice-over's episode list through the site's episodes request. */
    suspend fun fetchSeriesLatestEpisodeAjax(numericId: String, translatorId: String): LatestEpisode = withContext(Dispatchers.IO) {
        val form = FormBody.Builder().add("id", numericId).add("translator_id", translatorId).add("action", "get_episodes").build()
        val json = RezkaService.postCdnSeries(form)
        if (!json.optBoolean("success")) return@withContext LatestEpisode(false, 0, 0)
        count(RezkaService.parseSeasonsFromDoc(Jsoup.parse(json.optString("seasons") + json.optString("episodes")), translatorId))
    }

    /** The default voice-over's episode list from the title's page. */
    suspend fun fetchSeriesLatestEpisode(url: String): LatestEpisode = count(RezkaService.getDetail(url).seasons)

    private fun count(seasons: List<Season>) =
        LatestEpisode(seasons.isNotEmpty(), seasons.sumOf { it.episodes.size }, seasons.maxOfOrNull { it.id } ?: 0)
}
