package com.example.data

import android.content.Context
import android.content.SharedPreferences
import com.example.ui.util.SeriesBadgeMode
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

/**
 * The site's client: the current mirror, its URLs, the catalogue pages and their parsing, and the
 * persisted settings. Settings and cookies come from SharedPreferences once [init] has run.
 */
object RezkaService {
    private const val PREFS = "rezka_settings"
    private var prefs: SharedPreferences? = null
    private val cookieJar = PersistentCookieJar()

    val client: OkHttpClient = ResilientSslEngine.configure(OkHttpClient.Builder())
        .dns(SafeDns)
        .cookieJar(cookieJar)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    val testPingClient: OkHttpClient = client.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    /** Scheme and host[:port] of the mirror in use, no trailing "/"; "" until a mirror is set. */
    @Volatile
    @get:JvmName("baseUrl")
    var currentBaseUrl: String = ""
        private set

    /** The same as [currentBaseUrl]; both forms are called. */
    fun getCurrentBaseUrl(): String = currentBaseUrl

    val catalogCache: MutableMap<String, List<RezkaItem>> = ConcurrentHashMap()
    val collectionsCache: MutableMap<String, List<CollectionItem>> = ConcurrentHashMap()

    /** Seasons by "<post id>_<translator id>" ("_0": the title's default list), and premium voice-overs by the same key. */
    val seasonEpisodesCache: MutableMap<String, List<Season>> = HashMap()
    val translatorPremiumCache: MutableMap<String, Boolean> = HashMap()

    /** Voice-over prefetches take turns with each other. */
    val prefetchSemaphore = kotlinx.coroutines.sync.Semaphore(1)
    private val genresByType = ConcurrentHashMap<RezkaType, List<Pair<String, String>>>()
    private val yearsByType = ConcurrentHashMap<RezkaType, List<String>>()

    fun init(context: Context) {
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        settingFlows.clear()
        cookieJar.attachPrefs(p)
        currentBaseUrl = p.getString("mirror", "").orEmpty()
        SafeDns.setPreference(
            DnsPreference.entries.firstOrNull { it.name == getSetting("dns_mode", "") } ?: DnsPreference.AUTO, getSetting("dns_custom", "")
        )
    }

    fun setMirror(url: String) {
        val normalized = normalizeMirrorUrl(url)
        if (normalized != currentBaseUrl) {
            catalogCache.clear()
            collectionsCache.clear()
        }
        currentBaseUrl = normalized
        putSetting("mirror", normalized)
    }

    fun markFirstLaunchAuditDone() {
        prefs?.edit()?.putBoolean("first_launch_audit_done", true)?.apply()
    }

    fun isFirstLaunchAuditDone(): Boolean = prefs?.getBoolean("first_launch_audit_done", false) ?: true

    /** A mirror's audit: whether its catalogue answers and whether a film of it plays. */
    data class MirrorCheckResult(val mirror: String, val streamSuccess: Boolean, val catalogSuccess: Boolean, val catalogItems: List<RezkaItem>?)

    /** The catalogue check, then a stream of the catalogue's first film: its link and the first bytes of its video. */
    suspend fun testMirrorWithStreamCheck(mirror: String): MirrorCheckResult {
        val base = normalizeMirrorUrl(mirror)
        val items = testMirrorWithCatalog(base).getOrNull()
        if (items.isNullOrEmpty()) return MirrorCheckResult(base, false, false, null)
        val streamWorks = runCatching {
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                val film = items.first()
                val page = client.newCall(Request.Builder().url(base + (film.url.toHttpUrlOrNull()?.encodedPath ?: "")).build()).execute()
                    .use { Jsoup.parse(it.body?.string().orEmpty()) }
                val translator = page.selectFirst("#translators-list .b-translator__item")?.attr("data-translator_id").orEmpty()
                val stream = getStreamUrls(film.id, translator, false, 0, "", base).first()
                client.newCall(Request.Builder().url(stream.url).header("Range", "bytes=0-1023").build()).execute().use { it.isSuccessful }
            }
        }.getOrDefault(false)
        return MirrorCheckResult(base, streamWorks, true, items)
    }

    /** "host", "https://host/" or "http://host:port/path" become scheme://host[:port]. */
    fun normalizeMirrorUrl(url: String): String {
        val trimmed = url.trim().trimEnd('/')
        if (trimmed.isEmpty()) return ""
        val withScheme = if (trimmed.contains("://")) trimmed else "https://$trimmed"
        val parsed = withScheme.toHttpUrlOrNull() ?: return withScheme
        val port = if (parsed.port == okhttp3.HttpUrl.defaultPort(parsed.scheme)) "" else ":${parsed.port}"
        return "${parsed.scheme}://${parsed.host}$port"
    }

    fun isRecognizedMirrorHost(host: String): Boolean {
        val current = currentBaseUrl.toHttpUrlOrNull()?.host ?: return false
        return host.equals(current, ignoreCase = true)
    }

    /**
     * [url] on the current mirror, path and query kept. A url without a host (a path) is joined to
     * the mirror; [type] and [itemId] rebuild a blank url as the title's page.
     */
    fun adjustUrlToCurrentMirror(url: String, type: RezkaType? = null, itemId: String? = null): String {
        val base = currentBaseUrl
        if (url.isBlank()) {
            return if (type != null && !itemId.isNullOrBlank()) "$base/${type.pathSegment}/$itemId.html" else url
        }
        if (base.isEmpty() || url.startsWith("file:")) return url
        val parsed = url.toHttpUrlOrNull() ?: return base + (if (url.startsWith("/")) url else "/$url")
        val query = parsed.encodedQuery?.let { "?$it" }.orEmpty()
        return base + parsed.encodedPath + query
    }

    /** The first digit run of the last path segment ("/films/drama/123-name.html" → "123"), "" if none. */
    fun extractNumericId(s: String): String {
        val last = s.trimEnd('/').substringAfterLast('/')
        return Regex("\\d+").find(last)?.value.orEmpty()
    }

    /** The item id of a title's URL: its numeric id, else the last path segment. */
    fun extractIdFromUrl(url: String): String =
        extractNumericId(url).ifEmpty { url.trimEnd('/').substringAfterLast('/').substringBefore(".html") }

    private val antiBotMarkers = listOf(
        "проверяем, что вы не бот", "checking if you are a bot", "checking your browser", "just a moment...",
        "cf-browser-verification", "cf-challenge", "ddos-guard", "challenge-running"
    )

    /** A bot check instead of content: a known marker, and none of the site's content blocks. */
    fun isAntiBotPage(html: String, doc: Document): Boolean {
        val lower = html.lowercase()
        return antiBotMarkers.any { it in lower } && doc.selectFirst(".b-content__main, .b-content__inline_item") == null
    }

    /** Cards in side blocks (recommendations, top lists) are not part of a listing. */
    fun isSidebarElement(el: Element): Boolean =
        el.parents().any { p -> p.hasClass("b-sidelist") || p.hasClass("b-sidetitle") || p.id() == "sidebar" }

    /** {base}/{type}/[{genre}/][page/{n}/]?filter={section}[&year={year}] */
    fun buildCatalogUrl(
        type: RezkaType,
        section: SectionType,
        genre: String,
        year: String = "",
        page: Int,
        baseUrl: String = currentBaseUrl
    ): String = buildString {
        append(baseUrl).append('/').append(type.pathSegment).append('/')
        if (genre.isNotBlank()) append(genre).append('/')
        if (page > 1) append("page/").append(page).append('/')
        append("?filter=").append(section.filter)
        if (year.isNotBlank()) append("&year=").append(year)
    }

    /** The listing's cards; a card without a link or title is skipped. */
    fun parseCatalogHtml(html: String, type: RezkaType): List<RezkaItem> {
        val doc = Jsoup.parse(html)
        return doc.select(".b-content__inline_item").filterNot(::isSidebarElement).mapNotNull { card ->
            val link = card.selectFirst(".b-content__inline_item-link a") ?: return@mapNotNull null
            val url = card.attr("data-url").ifBlank { link.attr("href") }
            val title = link.text().trim()
            if (url.isBlank() || title.isBlank()) return@mapNotNull null
            val img = card.selectFirst(".b-content__inline_item-cover img")
            RezkaItem(
                id = card.attr("data-id").ifBlank { extractIdFromUrl(url) },
                title = title,
                subtitle = card.selectFirst(".b-content__inline_item-link div")?.text()?.trim().orEmpty(),
                imageUrl = img?.attr("data-src")?.ifBlank { null } ?: img?.attr("src").orEmpty(),
                rating = card.selectFirst(".b-category-bestrating")?.text()?.trim().orEmpty(),
                url = url,
                type = typeOfUrl(url) ?: type
            )
        }
    }

    private fun typeOfUrl(url: String): RezkaType? = RezkaType.entries.firstOrNull { "/${it.pathSegment}/" in url }

    /** Keeps the page's genre filter (slug to name) for [type]; an empty list keeps the known one. */
    fun parseGenresFromHtml(doc: Document, type: RezkaType): List<Pair<String, String>> {
        val genres = doc.select(".b-content__filter_genres a[data-genre]").map { it.attr("data-genre") to it.text().trim() }
        if (genres.isNotEmpty()) genresByType[type] = genres
        return genres
    }

    fun parseYearsFromHtml(doc: Document, type: RezkaType): List<String> {
        val years = doc.select(".b-content__filter_years [data-year]").map { it.attr("data-year") }
        if (years.isNotEmpty()) yearsByType[type] = years
        return years
    }

    fun getGenresForCategory(type: RezkaType): List<Pair<String, String>> = genresByType[type].orEmpty()

    fun getYearsForCategory(type: RezkaType): List<String> = yearsByType[type].orEmpty()

    suspend fun getCatalog(type: RezkaType, section: SectionType, genre: String, year: String, page: Int): List<RezkaItem> =
        loadCatalog(type, section, genre, year, page)

    suspend fun getCustomCatalog(url: String, page: Int): List<RezkaItem> = loadCustomCatalog(url, page)

    /** {base}/search/?q={query}; its pages are those of a custom catalogue. */
    fun buildSearchUrl(query: String): String =
        "$currentBaseUrl/search/?q=" + java.net.URLEncoder.encode(query.trim(), "UTF-8")

    /** One page of {base}/collections/; throws when the page can't be had. */
    suspend fun fetchCollectionsPage(page: Int): CollectionsPage = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        val url = "$currentBaseUrl/collections/" + if (page > 1) "page/$page/" else ""
        val request = Request.Builder().url(url)
            .header("Accept-Language", "ru-RU,ru;q=0.9,en-US;q=0.8,en;q=0.7")
            .header("Referer", "$currentBaseUrl/")
            .build()
        val (html, ok) = client.newCall(request).execute().use { (it.body?.string() ?: "") to it.isSuccessful }
        if (!ok || html.isBlank()) throw Exception("Не удалось загрузить подборки")
        val doc = Jsoup.parse(html)
        if (isAntiBotPage(html, doc)) throw Exception("Защита от ботов")
        val items = doc.select(".b-content__collections_item").mapNotNull { el ->
            val link = el.selectFirst("a.title") ?: return@mapNotNull null
            val itemUrl = el.attr("data-url").ifBlank { link.attr("href") }
            CollectionItem(
                id = extractIdFromUrl(itemUrl), title = link.text().trim(), url = itemUrl,
                imageUrl = el.selectFirst("img")?.attr("src").orEmpty(), count = el.selectFirst(".num")?.text().orEmpty()
            )
        }
        val totalPages = doc.select(".b-navigation a").mapNotNull { it.text().trim().toIntOrNull() }.maxOrNull() ?: 1
        CollectionsPage(items, maxOf(totalPages, page))
    }

    /** An episode's number: its data-episode_id, else the first number in its text; "" if none. */
    fun extractEpisodeNumberId(el: Element): String =
        el.attr("data-episode_id").trim().ifEmpty { Regex("\\d+").find(el.text())?.value.orEmpty() }

    /** The seasons and episodes that a title or voice-over page lists, each episode tagged with [translatorId]. */
    fun parseSeasonsFromDoc(doc: Document, translatorId: String): List<Season> =
        doc.select("#simple-seasons-tabs li, .b-simple_season__item").distinctBy { it.attr("data-tab_id") }.mapNotNull { seasonEl ->
            val sId = seasonEl.attr("data-tab_id").toIntOrNull() ?: return@mapNotNull null
            val episodes = doc.select(".b-simple_episode__item[data-season_id=$sId]")
                .map { Episode(extractEpisodeNumberId(it), it.text().trim(), sId, translatorId) }
                .filter { it.id.isNotEmpty() }.distinctBy { it.id }
            if (episodes.isEmpty()) null else Season(sId, seasonEl.text().trim().ifEmpty { "Сезон $sId" }, episodes)
        }

    /** A comments fragment's comments, in page order, with their reply depth. */
    fun parseCommentsHtml(html: String, baseUrl: String): List<CommentItem> =
        Jsoup.parse(html, baseUrl).select("li.comments-tree-item").map { li ->
            CommentItem(
                id = li.attr("data-id"),
                author = li.selectFirst(".name")?.text().orEmpty(),
                date = li.selectFirst(".date")?.text().orEmpty(),
                text = li.selectFirst(".text")?.text().orEmpty(),
                indent = li.attr("data-indent").toIntOrNull() ?: 0
            )
        }

    /**
     * (total pages, whether a page follows [page], total comments) from the comments navigation;
     * without navigation there is one page holding [commentsOnPage] comments.
     */
    fun parseCommentsNavigation(navHtml: String, page: Int, commentsOnPage: Int): Triple<Int, Boolean, Int> {
        val nav = Jsoup.parse(navHtml).selectFirst(".b-navigation") ?: return Triple(page, false, commentsOnPage)
        val totalPages = nav.select("[data-page], .current").mapNotNull { it.text().trim().toIntOrNull() }.maxOrNull() ?: page
        return Triple(totalPages, page < totalPages, nav.attr("data-total").toIntOrNull() ?: commentsOnPage)
    }

    /**
     * Loads a title's page. Its default voice-over's seasons are cached under "<id>_0" and under
     * that voice-over's own key. Throws when the page can't be had.
     */
    suspend fun getDetail(url: String): RezkaDetail = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        val fullUrl = adjustUrlToCurrentMirror(url)
        val request = Request.Builder().url(fullUrl).header("Referer", "$currentBaseUrl/").build()
        val html = client.newCall(request).execute().use {
            if (!it.isSuccessful) throw Exception("Ошибка загрузки страницы: ${it.code}")
            it.body?.string().orEmpty()
        }
        val doc = Jsoup.parse(html, fullUrl)
        if (isAntiBotPage(html, doc)) throw Exception("Защита от ботов")
        val post = doc.selectFirst(".b-post") ?: throw Exception("Страница не найдена")
        val id = post.attr("data-id").ifEmpty { extractIdFromUrl(fullUrl) }
        val rows = doc.select("table.b-post__info tr")
        val translators = doc.select("#translators-list .b-translator__item")
            .map { Translator(it.attr("data-translator_id"), it.text().trim(), it.absUrl("data-url")) }
        val defaultTranslatorId = doc.selectFirst("#translators-list .active")?.attr("data-translator_id")
            ?: translators.firstOrNull()?.id.orEmpty()
        val seasons = parseSeasonsFromDoc(doc, defaultTranslatorId)
        if (seasons.isNotEmpty()) synchronized(seasonEpisodesCache) {
            seasonEpisodesCache["${id}_0"] = seasons
            seasonEpisodesCache["${id}_$defaultTranslatorId"] = seasons
        }
        RezkaDetail(
            numericPostId = id,
            url = fullUrl,
            type = typeOfUrl(fullUrl) ?: RezkaType.MOVIE,
            title = doc.selectFirst(".b-post__title h1")?.text()?.trim().orEmpty(),
            imageUrl = doc.selectFirst(".b-sidecover img")?.absUrl("src").orEmpty(),
            rating = doc.selectFirst(".b-post__info_rates")?.text()?.trim().orEmpty(),
            description = doc.selectFirst(".b-post__description_text")?.text()?.trim().orEmpty(),
            info = rows.associate { it.selectFirst("td.l")?.text().orEmpty().trim().removeSuffix(":") to it.select("td").last()?.text().orEmpty().trim() },
            persons = rows.select("a[href*=/person/]").map { it.text().trim() to it.absUrl("href") }.distinct(),
            trailerId = doc.selectFirst(".b-post__trailer")?.attr("data-youtube")?.ifBlank { null },
            isReleased = doc.selectFirst(".b-post__status") == null,
            translators = translators,
            seasons = seasons
        )
    }

    /** The rating that a title's page gives now; null when the page has none. Throws when the page can't be had. */
    suspend fun fetchLatestRatingForUrl(url: String, type: String): String? =
        getDetail(adjustUrlToCurrentMirror(url, RezkaType.entries.firstOrNull { it.name == type })).rating.ifBlank { null }

    /** A card grid mode with a fixed column count ("1" to "10"); null for "auto", which fits the screen. */
    data class CardGrid(val columns: Int)
    fun parseCardGrid(mode: String): CardGrid? = mode.toIntOrNull()?.takeIf { it in 1..10 }?.let(::CardGrid)

    /**
     * The video of a film or of a series' episode in one voice-over: each quality with its MP4 file,
     * other servers' copies and subtitles, best quality first; empty when the site gives none.
     */
    suspend fun getStreamUrls(numericId: String, translatorId: String, isSeries: Boolean, season: Int, episode: String, baseUrl: String = currentBaseUrl): List<StreamUrl> =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            val form = okhttp3.FormBody.Builder().add("id", numericId).add("translator_id", translatorId)
            if (isSeries) form.add("season", season.toString()).add("episode", episode).add("action", "get_stream")
            else form.add("action", "get_movie")
            val json = postCdnSeries(form.build(), baseUrl)
            if (!json.optBoolean("success")) return@withContext emptyList()
            val subs = json.optJSONArray("subtitles")?.let { a ->
                (0 until a.length()).map { a.getJSONObject(it) }.map { SubtitleTrack(it.getString("url"), it.optString("lang"), it.optString("label")) }
            }.orEmpty()
            val streams = json.optJSONArray("streams") ?: return@withContext emptyList()
            (0 until streams.length()).map { streams.getJSONObject(it) }.map { s ->
                val backups = s.optJSONArray("backups")
                StreamUrl(
                    s.getString("url"), s.optString("quality"), s.optString("mp4"),
                    (0 until (backups?.length() ?: 0)).map { backups!!.getString(it) }, subs
                )
            }.filter { it.url.isNotBlank() }.sortedByDescending { qualityNumber(it.quality) }
        }

    /** The site's episodes and streams request (blocking): [form] posted as the page's script posts it. */
    fun postCdnSeries(form: okhttp3.FormBody, baseUrl: String = currentBaseUrl): org.json.JSONObject {
        val request = Request.Builder().url("$baseUrl/ajax/get_cdn_series/").post(form)
            .header("X-Requested-With", "XMLHttpRequest").header("Referer", "$baseUrl/").build()
        return client.newCall(request).execute().use { org.json.JSONObject(it.body?.string().orEmpty()) }
    }

    /** "1080p Ultra" → 1080; 0 without a number. */
    private fun qualityNumber(quality: String) = Regex("\\d+").find(quality)?.value?.toIntOrNull() ?: 0

    /**
     * The stream to start with for [preferredQuality]: the one of that name, else the best not above
     * it, else the lowest; "auto" (or no number) takes the best.
     */
    fun findBestQualityIndex(streams: List<StreamUrl>, preferredQuality: String): Int {
        if (streams.isEmpty()) return 0
        streams.indexOfFirst { it.quality.equals(preferredQuality, ignoreCase = true) }.takeIf { it >= 0 }?.let { return it }
        val wanted = qualityNumber(preferredQuality).takeIf { it > 0 } ?: return streams.indices.maxBy { qualityNumber(streams[it].quality) }
        return streams.indices.filter { qualityNumber(streams[it].quality) <= wanted }.maxByOrNull { qualityNumber(streams[it].quality) }
            ?: streams.indices.minBy { qualityNumber(streams[it].quality) }
    }

    /** A title's picture zoom in the player, kept per title. */
    fun setItemZoomScale(itemId: String, scale: Float) = putSetting("zoom_$itemId", scale.toString())
    fun getItemZoomScale(itemId: String): Float = getSetting("zoom_$itemId", "").toFloatOrNull() ?: 1f

    suspend fun getComments(numericPostId: String, page: Int, refererUrl: String = ""): CommentsResult =
        com.example.data.getComments(numericPostId, page, refererUrl)

    suspend fun testMirror(mirrorUrl: String): Result<Long> = com.example.data.testMirror(mirrorUrl)

    suspend fun testMirrorWithCatalog(mirrorUrl: String): Result<List<RezkaItem>> = com.example.data.testMirrorWithCatalog(mirrorUrl)

    // Settings that the account sync pushes in and the screens read back; settingFlow follows one.
    private val settingFlows = ConcurrentHashMap<String, kotlinx.coroutines.flow.MutableStateFlow<String>>()
    fun putSetting(key: String, value: String) {
        prefs?.edit()?.putString(key, value)?.apply()
        settingFlows[key]?.value = value
    }
    fun getSetting(key: String, default: String): String = prefs?.getString(key, default) ?: default
    fun settingFlow(key: String, default: String): kotlinx.coroutines.flow.StateFlow<String> =
        settingFlows.getOrPut(key) { kotlinx.coroutines.flow.MutableStateFlow(getSetting(key, default)) }

    fun setAutoNextEpisode(enabled: Boolean) = putSetting("auto_next_episode", enabled.toString())
    fun setCardGridMode(mode: String) = putSetting("card_grid_mode", mode)
    fun setDefaultCatalogSection(section: SectionType) = putSetting("default_catalog_section", section.name)
    fun setDefaultCatalogType(type: RezkaType) = putSetting("default_catalog_type", type.name)
    fun setDefaultQuality(quality: String) = putSetting("default_quality", quality)
    fun setDefaultResizeMode(mode: String) = putSetting("default_resize_mode", mode)
    fun setPreferredSubtitleLang(lang: String) = putSetting("preferred_subtitle_lang", lang)
    fun setSeriesBadgeMode(mode: SeriesBadgeMode) = putSetting("series_badge_mode", mode.name)
    fun setSubtitleTextScale(scale: Float?) = putSetting("subtitle_text_scale", scale?.toString().orEmpty())
    fun setTvModePreference(mode: String) = putSetting("tv_mode", mode)

    /** Empties the catalogue, collection and episode caches and the DNS cache. */
    fun clearCaches() {
        catalogCache.clear()
        collectionsCache.clear()
        synchronized(seasonEpisodesCache) { seasonEpisodesCache.clear() }
        SafeDns.clearCache()
    }
}
