/*
 * Checks a mirror in two stages: a basic reachability test, then an actual fetch of page 1 of the
 * latest-movies catalogue from that mirror. The page is parsed, and the mirror counts as usable
 * only if at least one movie item comes back. Exceptions during the fetch and parsing become a
 * failed Result.
 */
package com.example.data

suspend fun testMirrorWithCatalog(mirrorUrl: String): Result<List<RezkaItem>> {
    val testResult = RezkaService.testMirror(mirrorUrl)
    // The original failure's exception is kept when present; otherwise a generic message is used.
    if (testResult.isFailure) return Result.failure(testResult.exceptionOrNull() ?: Exception("Недоступно"))

    val baseUrl = RezkaService.normalizeMirrorUrl(mirrorUrl)
    val catalogUrl = RezkaService.buildCatalogUrl(RezkaType.MOVIE, SectionType.LATEST, "", page = 1, baseUrl = baseUrl)

    return try {
        val request = okhttp3.Request.Builder().url(catalogUrl)
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Mobile Safari/537.36")
            .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8")
            .header("Accept-Language", "ru-RU,ru;q=0.9,en-US;q=0.8,en;q=0.7")
            .header("Referer", "$baseUrl/")
            .build()

        val response = RezkaService.client.newCall(request).execute()
        // The body and status are read inside use, so the response is closed before parsing
        // starts.
        val html = response.use { r -> (r.body?.string() ?: "") to r.isSuccessful }

        // A non-2xx status or a blank body both count as failure.
        if (!html.second || html.first.isBlank()) return Result.failure(Exception("Каталог не вернул данные"))

        val doc = org.jsoup.Jsoup.parse(html.first)
        if (RezkaService.isAntiBotPage(html.first, doc)) return Result.failure(Exception("Защита от ботов"))

        RezkaService.parseGenresFromHtml(doc, RezkaType.MOVIE)
        val items = RezkaService.parseCatalogHtml(html.first, RezkaType.MOVIE)

        if (items.isEmpty()) Result.failure(Exception("Фильмы не найдены")) else {
            // Only a non-empty first page is cached, under the catalogue's own key: type,
            // section, empty genre and year, and page 1.
            RezkaService.catalogCache.put("${RezkaType.MOVIE}-${SectionType.LATEST}---1", items)
            Result.success(items)
        }
    } catch (e: Exception) {
        // Also catches the IOException that execute throws on network failure.
        Result.failure(e)
    }
}
