/*
 * Probes a mirror address on the IO dispatcher and returns the response latency in milliseconds as
 * a success, or a failure whose message names the likely cause. The base URL is normalized, and
 * the catalog path is fetched with browser-like headers; on a 404 the root path is tried once
 * instead. The final response is checked in this order: status code, a redirect to a host
 * containing block-page words, an empty body, bot-challenge markers, and the lack of any catalog
 * marker. Network exceptions are caught and turned into messages according to their type.
 */
package com.example.data

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response

internal suspend fun testMirror(mirrorUrl: String): Result<Long> = withContext(Dispatchers.IO) {
    val baseUrl = RezkaService.normalizeMirrorUrl(mirrorUrl)
    // Timing starts before the first request, so when the root fallback runs, the latency covers
    // both round trips.
    val startTime = System.currentTimeMillis()
    try {
        val pingUrl = "$baseUrl/films/"
        
        val request = Request.Builder()
            .url(pingUrl)
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Mobile Safari/537.36")
            .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
            .header("Accept-Language", "ru-RU,ru;q=0.9,en-US;q=0.8,en;q=0.7")
            .header("Referer", "$baseUrl/")
            .build()

        // Сетевой запрос
        var response: Response = RezkaService.testPingClient.newCall(request).execute()

        // Если /films/ не найден, пробуем альтернативный корень /
        if (response.code == 404) {
            // The 404 response is closed before the variable is replaced, because the use block
            // below closes only the final response.
            response.close()
            val altUrl = "$baseUrl/"
            val altRequest = Request.Builder()
                .url(altUrl)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Mobile Safari/537.36")
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .header("Accept-Language", "ru-RU,ru;q=0.9,en-US;q=0.8,en;q=0.7")
                .header("Referer", "$baseUrl/")
                .build()
            response = RezkaService.testPingClient.newCall(altRequest).execute()
        }

        // use closes the response on every return from this block, including each early failure.
        response.use { resp ->
            val latency = (System.currentTimeMillis() - startTime).coerceAtLeast(1L)
            
            // Проверка кодов ошибок
            if (resp.code == 403) {
                return@withContext Result.failure(Exception("HTTP 403: Доступ заблокирован (Cloudflare / WAF)"))
            }
            if (resp.code == 503) {
                return@withContext Result.failure(Exception("HTTP 503: Сервер недоступен или включена защита"))
            }
            if (resp.code == 502) {
                return@withContext Result.failure(Exception("HTTP 502: Ошибка шлюза (сервер упал)"))
            }
            if (resp.code == 504) {
                return@withContext Result.failure(Exception("HTTP 504: Таймаут ответа шлюза"))
            }
            if (resp.code == 404) {
                return@withContext Result.failure(Exception("HTTP 404: Каталог не найден по этому адресу"))
            }
            // Any other non-2xx code that is not handled above, such as 500 or 429, ends here with
            // a generic message.
            if (!resp.isSuccessful) {
                return@withContext Result.failure(Exception("HTTP ${resp.code}: Ошибка ответа сервера"))
            }

            // Проверка редиректов провайдеров на страницы-заглушки
            val reqHost = request.url.host.lowercase()
            val actualHost = resp.request.url.host.lowercase()
            
            if (actualHost != reqHost && !actualHost.endsWith(reqHost) && !reqHost.endsWith(actualHost)) {
                val suspicious = actualHost.contains("zapret") || 
                                 actualHost.contains("warning") || 
                                 actualHost.contains("block") || 
                                 actualHost.contains("rkn") || 
                                 actualHost.contains("parking") ||
                                 actualHost.contains("domain")
                if (suspicious) {
                    return@withContext Result.failure(Exception("Заблокировано провайдером (редирект на $actualHost)"))
                }
            }

            // Анализ тела ответа
            val body = resp.body ?: return@withContext Result.failure(Exception("Пустой ответ от сервера"))
            // Only this prefix of the page is examined, so markers beyond the first 49152
            // characters are never seen.
            val buffer = CharArray(49152) // первые 48K символов страницы
            val reader = body.charStream().buffered(49152)
            // Reads until the buffer is full or the page ends, since one read may return only a
            // first chunk.
            var read = 0
            while (read < buffer.size) {
                val n = reader.read(buffer, read, buffer.size - read)
                if (n <= 0) break
                read += n
            }

            // read stays 0 when the very first read returns -1, which happens with an empty body.
            if (read <= 0) {
                return@withContext Result.failure(Exception("Сервер вернул пустую страницу"))
            }

            // Lowercasing lets every marker be written in lower case and still match the page in
            // any casing.
            val text = String(buffer, 0, read).lowercase()

            // 1. Проверка на Cloudflare / DDoS-Guard капчи
            val botMarkers = listOf(
                "проверяем, что вы не бот",
                "checking if you are a bot",
                "checking your browser",
                "just a moment...",
                "cf-browser-verification",
                "cf-challenge",
                "attention required! | cloudflare",
                "ddos-guard",
                "security check",
                "challenge-running",
                "enable javascript and cookies to continue"
            )
            // Challenge markers are checked before catalog markers, so a challenge page is
            // reported as blocked even if it also contains a catalog marker.
            if (botMarkers.any { text.contains(it) }) {
                return@withContext Result.failure(Exception("Заблокировано защитой от ботов (Cloudflare / DDoS-Guard)"))
            }

            // 2. Проверка содержимого HDRezka
            val contentMarkers = listOf(
                "b-content__inline",
                "b-post",
                "b-content__main",
                "b-category__items",
                "hdrezka",
                "data-id=\"",
                "b-content__bubble"
            )
            // A single matching marker from this list is enough to accept the page as a catalog.
            if (contentMarkers.none { text.contains(it) }) {
                return@withContext Result.failure(Exception("Сайт не содержит каталог Rezka (заглушка или неверный адрес)"))
            }

            return@withContext Result.success(latency)
        }

    } catch (e: Exception) {
        // SSLPeerUnverifiedException is a subclass of SSLException, so it must come first in this
        // when to get its own message.
        val message = when (e) {
            is SocketTimeoutException -> "Таймаут подключения (сервер не отвечает или заблокирован по IP/SNI)"
            is UnknownHostException -> "DNS заблокирован оператором (спуфинг/заглушка)"
            is ConnectException -> "Не удалось подключиться к серверу (сброс TCP соединения)"
            is SSLPeerUnverifiedException -> "Ошибка сертификата (возможно, подмена трафика оператором)"
            is SSLException -> "Ошибка SSL/TLS рукопожатия"
            else -> e.message ?: "Сетевая ошибка"
        }
        // Only the message is kept; the original exception's type and stack trace do not reach the
        // caller.
        return@withContext Result.failure(Exception(message))
    }
}
