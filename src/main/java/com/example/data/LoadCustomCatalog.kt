/*
 * Fetches one page of a catalog from a given URL, after moving the URL to the current mirror and
 * adding a page path, and returns the parsed items. Every result, empty ones included, is stored
 * in RezkaService.catalogCache under a "custom-" key, so a repeated call returns without a
 * request. Up to three requests are made with growing pauses between them. A check page or a
 * failed response leads to a retry; a "nothing found" page or a 404 on the last try gives an empty
 * list.
 */
package com.example.data

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import okhttp3.Request
import org.jsoup.Jsoup

/**
 * Загружает элементы со страницы пользовательского каталога.
 */
internal suspend fun loadCustomCatalog(
    url: String,
    page: Int
): List<RezkaItem> {
    // A blank or whitespace-only URL returns an empty list without touching the cache or the
    // network.
    val trimmed = url.trim()
    if (trimmed.isBlank()) {
        return emptyList()
    }
    val adjusted = RezkaService.adjustUrlToCurrentMirror(trimmed)
    val finalUrl = if (page <= 1) {
        adjusted
    } else {
        val baseWithoutQuery = adjusted.substringBefore("?")
        val query = if (adjusted.contains("?")) adjusted.substringAfter("?") else ""
        val pagedBase = if (baseWithoutQuery.endsWith("/")) {
            "${baseWithoutQuery}page/${page}/"
        } else {
            "${baseWithoutQuery}/page/${page}/"
        }
        if (query.isNotEmpty()) {
            "$pagedBase?$query"
        } else {
            pagedBase
        }
    }
    // The key is built from the final paged URL, so each page is cached on its own.
    val cacheKey = "custom-$finalUrl"
    RezkaService.catalogCache[cacheKey]?.let { return it }

    val maxAttempts = 3
    var lastError: Exception? = null
    repeat(maxAttempts) { index ->
        try {
            val request = Request.Builder()
                .url(finalUrl)
                .header(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 14; K) AppleWebKit/537.36 (KHTML, like Gecko) " +
                        "Chrome/130.0.0.0 Mobile Safari/537.36"
                )
                .header(
                    "Accept",
                    "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8"
                )
                .header("Accept-Language", "ru-RU,ru;q=0.9,en-US;q=0.8,en;q=0.7")
                .header("Referer", "${RezkaService.getCurrentBaseUrl()}/")
                .build()

            val (body, code, responseOK) = RezkaService.client.newCall(request).execute().use { response ->
                Triple(response.body?.string().orEmpty(), response.code, response.isSuccessful)
            }

            // The branch is skipped only for a 404 whose non-blank body contains the "nothing
            // found" text or "b-content". Such a response is cached as empty at once, with no
            // retry.
            if (code != 404 || body.isBlank() || (!body.contains("Ничего не можем найти", true) && !body.contains("b-content", true))) {
                if (responseOK && body.isNotBlank()) {
                    val document = Jsoup.parse(body)
                    if (RezkaService.isAntiBotPage(body, document)) {
                        Log.w(
                            "RezkaService",
                            "Обнаружена страница проверки при загрузке кастомного каталога (попытка ${index + 1}/$maxAttempts), повторный запрос..."
                        )
                        // On the last try this throw is caught below, stored in lastError, and
                        // rethrown after the loop.
                        if (index == maxAttempts - 1) {
                            throw Exception("Не удалось загрузить данные")
                        }
                        delay(500L * (index + 1))
                        // Leaves only this iteration. The later delay is skipped because one was
                        // already taken here.
                        return@repeat
                    }
                    if (body.contains("Ничего не можем найти по данному запросу", true)) {
                        RezkaService.catalogCache[cacheKey] = emptyList()
                        return emptyList()
                    }
                    val parsed = RezkaService.parseCatalogHtml(body, RezkaType.MOVIE)
                    RezkaService.catalogCache[cacheKey] = parsed
                    return parsed
                } else {
                    // A failed or blank response on an earlier try falls through to the shared
                    // delay and retries.
                    if (index == maxAttempts - 1) {
                        if (code == 404) {
                            RezkaService.catalogCache[cacheKey] = emptyList()
                            return emptyList()
                        } else {
                            throw Exception("Не удалось загрузить данные")
                        }
                    }
                }
            } else {
                RezkaService.catalogCache[cacheKey] = emptyList()
                return emptyList()
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general catch so the coroutine stops instead of
            // retrying.
            throw e
        } catch (e: Exception) {
            lastError = e
            Log.w(
                "RezkaService",
                "Ошибка загрузки кастомного каталога (попытка ${index + 1}/$maxAttempts): ${e.message}"
            )
        }
        if (index < maxAttempts - 1) {
            // The pause grows with the attempt: 500 ms after the first try and 1000 ms after the
            // second.
            delay(500L * (index + 1))
        }
    }
    throw lastError ?: Exception("Не удалось загрузить данные")
}
