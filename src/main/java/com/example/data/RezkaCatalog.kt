package com.example.data

import android.util.Log
import okhttp3.Request

internal suspend fun RezkaService.loadCatalog(
    type: RezkaType,
    section: SectionType,
    genre: String,
    year: String,
    page: Int
): List<RezkaItem> {
    // Кэш: ключ включает все параметры фильтрации
    val cacheKey = "$type-$section-$genre-$year-$page"
    // A cached entry, including an empty list stored for a 404, returns before any request is
    // made.
    catalogCache[cacheKey]?.let { return it }

    val url = buildCatalogUrl(type, section, genre, year, page)

    // Retry логика с увеличенными задержками
    var lastError: Exception? = null
    // Three attempts. The waits are 500 ms after the first failure and 1000 ms after the second.
    // The third failure throws.
    for (retryCount in 0..2) {
        try {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Mobile Safari/537.36")
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8")
                .header("Accept-Language", "ru-RU,ru;q=0.9,en-US;q=0.8,en;q=0.7")
                .header("Referer", "${currentBaseUrl}/")
                .build()

            // The body is read inside use, so the response is closed before parsing. A missing
            // body becomes "".
            val (responseBody, responseCode, isSuccess) = client.newCall(request).execute().use { response ->
                Triple(response.body?.string() ?: "", response.code, response.isSuccessful)
            }

            // Кэшируем пустую страницу
            if (responseCode == 404 && responseBody.isNotBlank() && (responseBody.contains("Ничего не можем найти", ignoreCase = true) || responseBody.contains("b-content", ignoreCase = true))) {
                 // A recognisable "not found" 404 is cached as empty at once, without retrying.
                 catalogCache[cacheKey] = emptyList()
                 return emptyList()
            }

            if (isSuccess && responseBody.isNotBlank()) {
                val tempDoc = org.jsoup.Jsoup.parse(responseBody)
                // A check page is never cached. It is retried like a failure.
                if (isAntiBotPage(responseBody, tempDoc)) {
                    Log.w("RezkaService", "Обнаружена страница проверки при загрузке каталога (попытка ${retryCount + 1}/3), повторный запрос...")
                    if (retryCount >= 2) {
                        throw Exception("Не удалось загрузить данные")
                    }
                    kotlinx.coroutines.delay((retryCount + 1) * 500L)
                    continue
                }

                // Genre and year filters are refreshed from the same document before the items are
                // parsed.
                parseGenresFromHtml(tempDoc, type)
                parseYearsFromHtml(tempDoc, type)
                val items = parseCatalogHtml(responseBody, type)
                // Обновляем кэш
                catalogCache[cacheKey] = items
                return items
            } else {
                // Если ошибка и попытки исчерпаны, возвращаем пустой список или кидаем ошибку
                 if (retryCount >= 2) {
                     // Only a 404 is cached as empty after all attempts. Other statuses throw.
                     if (responseCode == 404) {
                         // Кэшируем пустой результат для 404
                         catalogCache[cacheKey] = emptyList()
                         return emptyList()
                     }
                     // This throw is caught below and rethrown there, because retryCount is
                     // already 2.
                     throw Exception("Не удалось загрузить данные")
                 }
                 kotlinx.coroutines.delay((retryCount + 1) * 500L)
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so it is never counted as a failed attempt.
            if (e is kotlinx.coroutines.CancellationException) throw e
            lastError = e
            Log.w("RezkaService", "Ошибка загрузки каталога (попытка ${retryCount + 1}/3): ${e.message}")
            if (retryCount >= 2) {
                throw e
            }
            kotlinx.coroutines.delay((retryCount + 1) * 500L)
        }
    }
    // Не должны сюда попасть, но на всякий случай
    throw lastError ?: Exception("Не удалось загрузить данные")
}
