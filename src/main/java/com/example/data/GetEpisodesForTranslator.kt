/*
 * Loads the season and episode list for one translator of a title, trying several sources in order
 * and caching any non-empty result. It first checks seasonEpisodesCache, then fetches the
 * translator's own page and parses it with parseSeasonsFromDoc, then posts to the get_cdn_series
 * AJAX endpoint and parses the HTML fragments in its JSON reply. If both network paths yield
 * nothing, it reuses the list cached for translator "0" with each episode relabeled to this
 * translator, otherwise it returns an empty list. The shared caches are only touched inside
 * synchronized blocks on the map objects, and all work runs on Dispatchers.IO.
 */
package com.example.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject
import org.jsoup.Jsoup
import java.util.concurrent.CancellationException

internal suspend fun RezkaService.getEpisodesForTranslator(
        numericId: String,
        translatorId: String,
        translatorUrl: String
    ): List<Season> = withContext(Dispatchers.IO) {
        val cleanId = extractNumericId(numericId)
        val tId = translatorId.trim()
        // Trimming the translator id keeps padded ids from splitting the cache: numericId "12345"
        // and translatorId " 56 " give the key "12345_56".
        val cacheKey = "${cleanId}_$tId"
        synchronized(seasonEpisodesCache) {
            val cached = seasonEpisodesCache[cacheKey]
            // Only a non-empty cached list counts as a hit, so an empty entry still lets the
            // network paths run.
            if (cached != null && cached.isNotEmpty()) return@withContext cached
        }

        // 1) Если у озвучки есть своя страница - пробуем вытащить список серий прямо с неё
        if (translatorUrl.isNotBlank()) {
            try {
                val fullUrl = adjustUrlToCurrentMirror(translatorUrl)
                val request = Request.Builder()
                    .url(fullUrl)
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Mobile Safari/537.36")
                    .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                    .header("Accept-Language", "ru-RU,ru;q=0.9,en-US;q=0.8,en;q=0.7")
                    .header("Referer", "${currentBaseUrl}/")
                    .build()
                // A non-2xx status or a missing body becomes an empty string, which skips page
                // parsing and falls through to the AJAX request; use closes the response either
                // way.
                val html = client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) response.body?.string() ?: "" else ""
                }
                if (html.isNotBlank()) {
                    val pageDoc = Jsoup.parse(html)
                    // The premium flag is recorded even when no seasons parse from the page, and
                    // this function only ever sets it to true.
                    if (html.contains("b-post__prem_content") || pageDoc.selectFirst(".b-post__prem_content") != null) {
                        synchronized(translatorPremiumCache) { translatorPremiumCache[cacheKey] = true }
                    }
                    val seasons = parseSeasonsFromDoc(pageDoc, tId)
                    if (seasons.isNotEmpty()) {
                        synchronized(seasonEpisodesCache) { seasonEpisodesCache[cacheKey] = seasons }
                        return@withContext seasons
                    }
                }
            } catch (e: Exception) {
                // kotlinx coroutine cancellation is this same exception type, so rethrowing it
                // stops the coroutine instead of logging it and carrying on.
                if (e is CancellationException) throw e
                Log.w("RezkaService", "Не удалось загрузить серии со страницы озвучки $translatorUrl: ${e.message}")
            }
        }

        // 2) Фолбек: AJAX get_cdn_series
        val url = "${currentBaseUrl}/ajax/get_cdn_series/"
        try {
            val requestBodyBuilder = FormBody.Builder()
                .add("id", cleanId)
                .add("translator_id", tId)
                .add("action", "get_episodes")

            // When a translator page is known it is sent as Referer for the AJAX call; otherwise
            // the site root is used.
            val referer = if (translatorUrl.isNotBlank()) {
                adjustUrlToCurrentMirror(translatorUrl)
            } else {
                "${currentBaseUrl}/"
            }

            val request = Request.Builder()
                .url(url)
                .post(requestBodyBuilder.build())
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Mobile Safari/537.36")
                .header("X-Requested-With", "XMLHttpRequest")
                .header("Referer", referer)
                .header("Origin", currentBaseUrl)
                .header("Accept", "application/json, text/javascript, */*; q=0.01")
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val body = response.body?.string() ?: ""
                    // A body that is not JSON makes JSONObject throw; the outer catch logs it and
                    // control moves on to the default-translator fallback.
                    val json = JSONObject(body)
                    if (json.optBoolean("success", false)) {
                        val seasonsHtml = json.optString("seasons", "")
                        val episodesHtml = json.optString("episodes", "")

                        val seasonsDoc = Jsoup.parse(seasonsHtml)
                        val episodesDoc = Jsoup.parse(episodesHtml)

                        val seasons = mutableListOf<Season>()

                        // The broad selectors can also match episode entries, so elements carrying
                        // data-episode_id or the episode class are removed from the season
                        // candidates.
                        val rawItems = seasonsDoc.select(".b-simple_season__item, .b-simple_seasons__list li, #simple-seasons-tabs li, li.b-simple_season__item")
                            .filterNot { it.hasAttr("data-episode_id") || it.hasClass("b-simple_episode__item") }
                        // When none of the usual season markup matched, any element with a
                        // data-season_id is tried instead.
                        val fallbackItems = if (rawItems.isEmpty()) {
                            seasonsDoc.select("li[data-season_id], [data-season_id]")
                                .filterNot { it.hasAttr("data-episode_id") || it.hasClass("b-simple_episode__item") }
                        } else {
                            rawItems
                        }
                        val seenKeys = hashSetOf<String>()
                        // Duplicates are dropped by data-season_id, then data-tab_id, then trimmed
                        // text; HashSet.add returns false on a repeat, so only the first element
                        // with a given key survives, e.g. a second li with data-season_id="2" is
                        // discarded.
                        val seasonItems = fallbackItems.filter { it -> 
                            val key = it.attr("data-season_id").ifEmpty { it.attr("data-tab_id") }.ifEmpty { it.text().trim() }
                            seenKeys.add(key)
                        }
                        if (seasonItems.isNotEmpty()) {
                            for (seasonEl in seasonItems) {
                                // The season number comes from data-season_id, else data-tab_id,
                                // else the first digits in the text, so "Сезон 3" with no
                                // attributes gives 3; an element with none of these is skipped.
                                val sId = seasonEl.attr("data-season_id").toIntOrNull()
                                    ?: seasonEl.attr("data-tab_id").toIntOrNull()
                                    ?: Regex("\\d+").find(seasonEl.text())?.value?.toIntOrNull()
                                    ?: continue
                                val sTitle = seasonEl.text().trim().ifEmpty { "Сезон $sId" }

                                val sEpisodes = mutableListOf<Episode>()
                                // A container tagged with this season id is looked up first and
                                // all its items are taken, including any plain li; only if no
                                // container exists are individually tagged episode elements used.
                                // A container with no items yields an empty list, which the second
                                // pass below handles.
                                var episodeItems = episodesDoc.selectFirst("ul.b-simple_episodes__list[data-season_id=$sId], #simple-episodes-tabs[data-season_id=$sId], [data-season_id=$sId].b-simple_episodes__list, ul[data-season_id=$sId], div[data-season_id=$sId]")?.select(".b-simple_episode__item, li[data-episode_id], [data-episode_id], li")
                                    ?: episodesDoc.select(".b-simple_episodes__list .b-simple_episode__item[data-season_id=$sId], .b-simple_episode__item[data-season_id=$sId], li[data-season_id=$sId][data-episode_id]")

                                for (epEl in episodeItems) {
                                    // Season tabs nested inside the episode markup are not
                                    // episodes.
                                    if (epEl.hasClass("b-simple_season__item")) continue
                                    val epNumId = extractEpisodeNumberId(epEl)
                                    val epTitle = epEl.text().trim().ifEmpty { "Серия $epNumId" }
                                    // Elements from which no episode id can be extracted are
                                    // dropped.
                                    if (epNumId.isNotEmpty()) {
                                        sEpisodes.add(Episode(epNumId, epTitle, sId, tId))
                                    }
                                }
                                
                                // The second pass scans every episode element and keeps those
                                // whose data-season_id equals sId or is absent. With sId 2, an
                                // element tagged "1" is skipped, while an untagged one is kept and
                                // can end up in every season.
                                if (sEpisodes.isEmpty()) {
                                    val fallbackEpisodes = episodesDoc.select(".b-simple_episode__item, li[data-episode_id], [data-episode_id]")
                                    for (epEl in fallbackEpisodes) {
                                        if (epEl.hasClass("b-simple_season__item")) continue
                                        val parsedEpSId = epEl.attr("data-season_id").toIntOrNull()
                                        if (parsedEpSId != null && parsedEpSId != sId) continue
                                        val epNumId = extractEpisodeNumberId(epEl)
                                        val epTitle = epEl.text().trim().ifEmpty { "Серия $epNumId" }
                                        if (epNumId.isNotEmpty()) {
                                            sEpisodes.add(Episode(epNumId, epTitle, sId, tId))
                                        }
                                    }
                                }
                                
                                if (sEpisodes.isNotEmpty()) {
                                    // distinctBy keeps the first episode for each id, and a season
                                    // with no episodes is left out.
                                    val uniqueEpisodes = sEpisodes.distinctBy { it.id }
                                    seasons.add(Season(sId, sTitle, uniqueEpisodes))
                                }
                            }
                        } else {
                            // Нет списка сезонов - все серии относим к первому сезону
                            val seasonEpisodes = episodesDoc.select(".b-simple_episode__item, li[data-episode_id], [data-episode_id]").mapNotNull { epEl ->
                                if (epEl.hasClass("b-simple_season__item")) return@mapNotNull null
                                val epNumId = extractEpisodeNumberId(epEl)
                                val epTitle = epEl.text().trim().ifEmpty { "Серия $epNumId" }
                                if (epNumId.isNotEmpty()) {
                                    Episode(epNumId, epTitle, 1, tId)
                                } else null
                            }
                            if (seasonEpisodes.isNotEmpty()) {
                                val uniqueEps = seasonEpisodes.distinctBy { it.id }
                                // Without season markup, all episodes go into a single season
                                // numbered 1.
                                seasons.add(Season(1, "Сезон 1", uniqueEps))
                            }
                        }

                        if (seasons.isNotEmpty()) {
                            synchronized(seasonEpisodesCache) { seasonEpisodesCache[cacheKey] = seasons }
                            return@withContext seasons
                        }
                    }
                }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.w("RezkaService", "Ошибка загрузки серий через AJAX для озвучки $tId: ${e.message}")
        }

        // Если не удалось, берём основной список и подставляем эту озвучку
        synchronized(seasonEpisodesCache) {
            // This falls back to the list cached under translator "0" for the same title. Copies
            // are returned with translatorId replaced, so the cached entries stay unchanged. The
            // copies are not stored under this translator's key, so the next call tries the
            // network again.
            val defaultCacheKey = "${cleanId}_0"
            val defaultCached = seasonEpisodesCache[defaultCacheKey]
            if (defaultCached != null && defaultCached.isNotEmpty()) {
                return@withContext defaultCached.map { season ->
                    season.copy(episodes = season.episodes.map { it.copy(translatorId = tId) })
                }
            }
        }

        // When every source fails, the empty result is not cached.
        emptyList()
    }
