package com.example.ui

import com.example.data.RezkaItem
import com.example.data.RezkaService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Аудит зеркал rezka — ищем рабочий mirror.
 *
 * Две фазы:
 *  1) Обходим переданный список зеркал батчами по 3 параллельно; первое
 *     зеркало с ПРОБОЙ ВИДЕО (не просто каталогом) выигрывает.
 *  2) Если ни одно зеркало не ответило — перебираем запасной список кандидатов
 *     по каталогу.
 */
internal suspend fun RezkaViewModel.runMirrorAudit(
    scope: CoroutineScope,
    mirrors: List<String>,
    checkedCount: Ref.IntRef,
    totalCount: Int,
    isFirstLaunch: Boolean
) {
    // PREFER зеркало с рабочим видео-потоком. Если только каталог отвечает, держим как fallback.
    var bestMirrorWithStream: String? = null
    var bestItemsWithStream: List<RezkaItem>? = null
    var bestCatalogFallback: String? = null
    var bestCatalogItems: List<RezkaItem>? = null

    mirrorLoop@ for (batch in mirrors.chunked(3)) {
        if (!scope.isActive) break

        val firstMirrorInBatch = batch.firstOrNull()
            ?.removePrefix("")?.removePrefix("")?.trimEnd(*charArrayOf()) ?: ""

        withContext(Dispatchers.Main) {
            showMirrorAuditProgress(checkedCount, totalCount, firstMirrorInBatch)
        }

        // Параллелим батч зеркал
        val results = batch.map { mirror ->
            scope.async(Dispatchers.IO) {
                val result = RezkaService.testMirrorWithStreamCheck(mirror)
                val displayMirror = result.mirror.removePrefix("https://").removePrefix("http://").trimEnd(*charArrayOf())
                withContext(Dispatchers.Main) {
                    checkedCount.element++
                    val status = when {
                        result.streamSuccess -> "$displayMirror: успешно (поток работает)"
                        result.catalogSuccess -> "$displayMirror: каталог OK"
                        else -> "$displayMirror: недоступно"
                    }
                    _mirrorAuditState.value = MirrorAuditUiState.Checking(
                        checked = checkedCount.element,
                        total = totalCount,
                        currentMirror = displayMirror,
                        lastResult = displayMirror,
                        status = status,
                        isSuccess = result.streamSuccess || result.catalogSuccess
                    )
                }
                mirror to result
            }
        }.awaitAll()
        if (!scope.isActive) return

        // Анализируем результаты батча — ищем лучшего кандидата
        for (mirror in batch) {
            val r = results.firstOrNull { it.first == mirror }?.second ?: continue
            if (r.streamSuccess && bestMirrorWithStream == null) {
                bestMirrorWithStream = r.mirror
                bestItemsWithStream = r.catalogItems
                // Нашли рабочий поток — хватит
                break@mirrorLoop
            }
            if (r.catalogSuccess && bestCatalogFallback == null) {
                bestCatalogFallback = r.mirror
                bestCatalogItems = r.catalogItems
            }
        }
        // Каталог-fallback запоминаем, но продолжаем искать поток
        if (bestMirrorWithStream != null) break
    }

    if (!scope.isActive) return

    // Ни одно зеркало не ответило — перебираем запасной список кандидатов по каталогу.
    if (bestMirrorWithStream == null && bestCatalogFallback == null) {
        val candidates = listOf("", "", "", "", "", "", "", "", "", "")
        for (candidate in candidates) {
            if (!scope.isActive) break
            val result = RezkaService.testMirrorWithCatalog(candidate)
            if (result.isSuccess) {
                val items = result.getOrNull()
                if (!items.isNullOrEmpty()) {
                    bestCatalogFallback = candidate
                    bestCatalogItems = items
                    break
                }
            }
        }
    }

    if (!scope.isActive) return

    // Выбираем лучший из доступного: поток > каталог > failure.
    val bestMirror = bestMirrorWithStream ?: bestCatalogFallback
    val bestItems = bestItemsWithStream ?: bestCatalogItems

    if (bestMirror != null && bestItems != null) {
        delay(300)
        withContext(Dispatchers.Main) { onMirrorAuditFound(bestMirror, bestItems) }
    } else {
        withContext(Dispatchers.Main) { onMirrorAuditFailed(isFirstLaunch) }
    }
}
