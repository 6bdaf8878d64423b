/*
 * Downloads a person's profile page from the current mirror and turns its HTML into a RezkaPerson.
 * getPersonProfile makes up to three attempts. loadPersonProfile returns null on a bad status, a
 * blank body or an anti-bot page, so the caller retries after a growing pause; on the third
 * attempt it throws instead. parsePersonDocument reads the name, photo, info table and
 * filmography. For the filmography it tries career blocks first, then page-wide cards outside the
 * sidebar, then bare film links, and each later stage runs only when the earlier ones found
 * nothing. One shared id set keeps each work once in the flat list.
 */
package com.example.data

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import okhttp3.Request
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

private const val PROFILE_LOAD_ERROR = "Не удалось загрузить профиль"

private const val PROFILE_BOT_ERROR = "Не удалось загрузить профиль (бот-фильтр)"

/**
 * Section title used when a career block has no h2 and for the sections built by both fallback
 * stages.
 */
private const val CAREER_TITLE_DEFAULT = "Работы"

/**
 * The URL is trimmed and mapped to the mirror once, so every attempt requests the same address.
 * Pauses grow linearly: 500 ms after the first attempt and 1000 ms after the second.
 */
suspend fun getPersonProfile(url: String): RezkaPerson {
    val cleanUrl = url.trim()
    val adjustedUrl = RezkaService.adjustUrlToCurrentMirror(cleanUrl)
    // Holds only the most recent failure, which is the one rethrown when all attempts fail.
    var lastException: Exception? = null
    repeat(3) { attempt ->
        try {
            // attempt == 2 flags the third attempt, where loadPersonProfile throws rather than
            // returning null, so the loop cannot end silently.
            val person = loadPersonProfile(adjustedUrl, attempt == 2)
            if (person != null) return person
            // Неудачный ответ или анти-бот страница: тихий повтор
            delay(500L * (attempt + 1))
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled coroutine stops at once instead of being
            // logged and retried.
            if (e is CancellationException) throw e
            lastException = e
            Log.w("RezkaService", "Ошибка загрузки профиля (попытка ${attempt + 1}/3): ${e.message}")
            // No pause after the final failure, because the loop ends and the error is thrown
            // right away.
            if (attempt < 2) delay(500L * (attempt + 1))
        }
    }
    // On the third attempt loadPersonProfile either returns a person or throws, and the throw is
    // stored in lastException; the generic message applies only if nothing was stored.
    throw lastException ?: Exception(PROFILE_LOAD_ERROR)
}

// Возвращает null, если страницу нужно запросить повторно (только не на последней попытке)
private fun loadPersonProfile(url: String, isLastAttempt: Boolean): RezkaPerson? {
    // Browser-like headers with a Russian language preference, and a Referer pointing at the
    // current mirror root.
    val request = Request.Builder()
        .url(url)
        .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Mobile Safari/537.36")
        .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8")
        .header("Accept-Language", "ru-RU,ru;q=0.9,en-US;q=0.8,en;q=0.7")
        .header("Referer", RezkaService.getCurrentBaseUrl() + "/")
        .build()

    // The body is read inside use so the response is closed on every path, including the early
    // return and the throw.
    val html = RezkaService.client.newCall(request).execute().use { response ->
        val body = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            // A failed status on an early attempt asks the caller for a quiet retry.
            if (!isLastAttempt) return null
            throw Exception(PROFILE_LOAD_ERROR)
        }
        body
    }
    // An empty or whitespace-only page is treated like a failed response.
    if (html.isBlank()) {
        if (!isLastAttempt) return null
        throw Exception(PROFILE_LOAD_ERROR)
    }
    val doc = Jsoup.parse(html)
    // The anti-bot check gets both the raw HTML and the parsed document.
    if (RezkaService.isAntiBotPage(html, doc)) {
        if (!isLastAttempt) return null
        throw Exception(PROFILE_BOT_ERROR)
    }
    // The request URL is passed on so the person id comes from the mirrored address.
    return parsePersonDocument(doc, url)
}

private fun parsePersonDocument(doc: Document, url: String): RezkaPerson {
    // Имя из h1
    val titleElement = doc.selectFirst(".b-post__title h1, h1")
    // The Russian and English names are read from separate spans when the page marks them up.
    var name = titleElement?.selectFirst("span.t1, span[itemprop='name']")?.text()?.trim().orEmpty()
    var nameEn = titleElement?.selectFirst("span.t2, span[itemprop='alternativeHeadline']")?.text()?.trim().orEmpty()
    
    // Without spans, the whole h1 is split at its first Latin letter. For example, "Иван Петров
    // Ivan Petrov" matches from index 12, giving name "Иван Петров" and nameEn "Ivan Petrov". A
    // title that starts with a Latin letter matches at 0 and stays whole in name.
    if (name.isEmpty() && titleElement != null) {
        name = titleElement.text().trim()
        // Ищем английское имя через regex
        val enMatch = Regex("([A-Za-z].*)").find(name)
        if (enMatch != null && enMatch.range.first > 0) {
            val en = enMatch.value.trim()
            name = name.substring(0, enMatch.range.first).trim()
            if (nameEn.isEmpty()) nameEn = en
        }
    }

    // Фото
    val imageElement = doc.selectFirst(
        ".b-sidecover img, .b-post__infotable_left img, .b-person img, [itemprop='image']"
    )
    // data-src, the lazy-load attribute, is preferred and src is used when it is empty. No image
    // element gives an empty string.
    var image = imageElement?.attr("data-src")?.ifEmpty { imageElement?.attr("src") } ?: ""
    if (image.startsWith("//")) image = "https:$image"

    // Информация
    val info = mutableMapOf<String, String>()
    // Rows are collected from three table layouts. The first cell is the label with any trailing
    // colon removed, and the second cell is the value.
    val infoRows = doc.select("table.b-post__info tr, .b-post__infotable tr, .b-person__info tr")
    for (row in infoRows) {
        val label = row.selectFirst(
            "td.l, td:nth-child(1), .l, .label"
        )?.text()?.trim()?.removeSuffix(":")?.trim().orEmpty()
        val value = row.selectFirst("td:nth-child(2), .value")?.text()?.trim().orEmpty()
        if (label.isNotEmpty() && value.isNotEmpty()) {
            // Rows with an empty label or value are skipped, and a repeated label overwrites the
            // earlier value.
            info[label] = value
        }
    }

    // Фильмография: сначала блоки карьеры (.b-person__career)
    val allItems = mutableListOf<RezkaItem>()
    // Shared by all stages, so the flat list holds each id once.
    val seenIds = hashSetOf<String>()
    val careerSections = mutableListOf<RezkaCareerSection>()
    
    val careerBlocks = doc.select(".b-person__career")
    for (career in careerBlocks) {
        val title = career.selectFirst("h2")?.text()?.trim() ?: CAREER_TITLE_DEFAULT
        val stats = career.selectFirst(".b-person__career_stats")?.text()?.trim().orEmpty()
        val sectionItems = mutableListOf<RezkaItem>()
        // A separate per-section set lets one work appear in several career sections while staying
        // unique within each.
        val sectionSeenIds = hashSetOf<String>()
        
        val cards = career.select(".b-content__inline_item")
        for (item in cards) {
            // The link is looked up in order: title link, cover link, then any anchor. A card with
            // no anchor is skipped.
            val link = item.selectFirst(".b-content__inline_item-link a")
                ?: item.selectFirst(".b-content__inline_item-cover a")
                ?: item.selectFirst("a")
                ?: continue
            val href = link.attr("href")
            // Empty and javascript: hrefs are not real works.
            if (href.isEmpty() || href.startsWith("javascript:")) continue
            val fullUrl = RezkaService.adjustUrlToCurrentMirror(href)
            var itemTitle = link.text().trim()
            // When the anchor has no text, the title falls back to the link block's text; a card
            // with no title at all is dropped.
            if (itemTitle.isEmpty()) {
                itemTitle = item.selectFirst(".b-content__inline_item-link")?.text()?.trim().orEmpty()
            }
            if (itemTitle.isEmpty()) continue
            val img = item.selectFirst(".b-content__inline_item-cover img") ?: item.selectFirst("img")
            var itemImg = img?.attr("data-src")?.ifEmpty { img.attr("src") }.orEmpty()
            if (itemImg.startsWith("//")) itemImg = "https:$itemImg"
            
            val itemInfo = item.selectFirst(".b-content__inline_item-link .misc, .b-content__inline_item-link div, .misc")?.text()?.trim().orEmpty()
            val formattedInfo = CountryFlags.formatWithFlags(itemInfo)
            val itemRating = item.selectFirst(
                ".b-category-bestrating, .rating, .num, .b-content__inline_item-cover .info, i.imdb, i.kp, .info"
            )?.text()?.trim()?.removeSurrounding("(", ")").orEmpty()
            val id = RezkaService.extractIdFromUrl(fullUrl)
            // The type comes from the URL path and the first match wins; any other path, /films/
            // included, counts as MOVIE.
            val type = when {
                fullUrl.contains("/series/") -> RezkaType.SERIES
                fullUrl.contains("/animation/") -> RezkaType.ANIME
                fullUrl.contains("/cartoons/") -> RezkaType.CARTOON
                else -> RezkaType.MOVIE
            }
            val pItem = RezkaItem(id, itemTitle, formattedInfo, itemImg, itemRating, fullUrl, type)
            if (sectionSeenIds.add(id)) {
                sectionItems.add(pItem)
            }
            if (seenIds.add(id)) {
                allItems.add(pItem)
            }
        }
        // Career blocks that produced no valid cards add no section.
        if (sectionItems.isNotEmpty()) {
            careerSections.add(RezkaCareerSection(title, stats, sectionItems))
        }
    }

    // Если в блоках карьеры ничего не нашлось, берём карточки со всей страницы (кроме боковой панели)
    if (allItems.isEmpty()) {
        val fallbackItems = mutableListOf<RezkaItem>()
        // This stage runs only when no career card was kept, so seenIds is still empty here.
        val worksContainer = doc.select(".b-content__main .b-content__inline_item, .b-content__inline_item")
        for (item in worksContainer) {
            // Sidebar cards are recommendations, not the person's works.
            if (RezkaService.isSidebarElement(item)) continue
            val link = item.selectFirst(".b-content__inline_item-link a")
                ?: item.selectFirst(".b-content__inline_item-cover a")
                ?: item.selectFirst("a")
                ?: continue
            val href = link.attr("href")
            if (href.isEmpty() || href.startsWith("javascript:")) continue
            val fullUrl = RezkaService.adjustUrlToCurrentMirror(href)
            var title = link.text().trim()
            if (title.isEmpty()) {
                title = item.selectFirst(".b-content__inline_item-link")?.text()?.trim().orEmpty()
            }
            if (title.isEmpty()) continue
            val itemImg = item.selectFirst(".b-content__inline_item-cover img") ?: item.selectFirst("img")
            var itemImage = itemImg?.attr("data-src")?.ifEmpty { itemImg.attr("src") }.orEmpty()
            if (itemImage.startsWith("//")) itemImage = "https:" + itemImage
            val itemInfo = item.selectFirst(".b-content__inline_item-link .misc, .b-content__inline_item-link div, .misc")?.text()?.trim().orEmpty()
            val formattedInfo = CountryFlags.formatWithFlags(itemInfo)
            val itemRating = item.selectFirst(
                ".b-category-bestrating, .rating, .num, .b-content__inline_item-cover .info, i.imdb, i.kp, .info"
            )?.text()?.trim()?.removeSurrounding("(", ")").orEmpty()
            val id = RezkaService.extractIdFromUrl(fullUrl)
            val type = when {
                fullUrl.contains("/series/") -> RezkaType.SERIES
                fullUrl.contains("/animation/") -> RezkaType.ANIME
                fullUrl.contains("/cartoons/") -> RezkaType.CARTOON
                else -> RezkaType.MOVIE
            }
            val pItem = RezkaItem(id, title, formattedInfo, itemImage, itemRating, fullUrl, type)
            if (seenIds.add(id)) {
                fallbackItems.add(pItem)
            }
        }
        // Fallback cards form one default-titled section and also fill the flat list.
        if (fallbackItems.isNotEmpty()) {
            careerSections.add(RezkaCareerSection(CAREER_TITLE_DEFAULT, "", fallbackItems))
            allItems.addAll(fallbackItems)
        }
    }

    // Если карточек нет, ищем ссылки на фильмы прямо на странице
    if (allItems.isEmpty()) {
        // Last resort: any anchor in career or works containers, or any link to a film or series.
        val filmLinks = doc.select(
            ".b-person__career-item a, .b-person__works a, .b-person__career a, a[href*='/films/'], a[href*='/series/']"
        )
        for (link in filmLinks) {
            val href = link.attr("href")
            // Only the four category paths count as works; other anchors from the broad selector
            // are ignored.
            if (!href.contains("/films/") && !href.contains("/series/") &&
                !href.contains("/animation/") && !href.contains("/cartoons/")
            ) continue
            val title = link.text().trim()
            if (title.isEmpty()) continue
            // Relative hrefs get the current base URL prepended, and absolute hrefs are used as
            // they are, without mirror remapping.
            val fullUrl = if (href.startsWith("/")) RezkaService.getCurrentBaseUrl() + href else href
            val id = RezkaService.extractIdFromUrl(fullUrl)
            val type = when {
                fullUrl.contains("/series/") -> RezkaType.SERIES
                fullUrl.contains("/animation/") -> RezkaType.ANIME
                fullUrl.contains("/cartoons/") -> RezkaType.CARTOON
                else -> RezkaType.MOVIE
            }
            if (seenIds.add(id)) {
                // Bare links carry no info, image or rating.
                allItems.add(RezkaItem(id, title, "", "", url = fullUrl, type = type))
            }
        }
        if (allItems.isNotEmpty()) {
            careerSections.add(RezkaCareerSection(CAREER_TITLE_DEFAULT, "", allItems))
        }
    }

    // The person's id is taken from the mirrored profile URL, not from the page content.
    val id = RezkaService.extractIdFromUrl(url)
    return RezkaPerson(id, name, nameEn, image, info, allItems, careerSections)
}
