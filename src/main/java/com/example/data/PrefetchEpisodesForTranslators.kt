package com.example.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withPermit

/**
 * Предзагружает эпизоды для всех озвучек последовательно.
 */
internal suspend fun prefetchEpisodesForTranslators(
    translators: ArrayList<Translator>,
    defaultTranslatorId: String,
    numericPostId: String
) {
    // Translators are fetched one after another; the semaphore also limits this against other
    // prefetches.
    translators.forEach { translator ->
        // Пропускаем основную озвучку
        if (translator.id != defaultTranslatorId) {
            // A failure for one translator does not stop the rest.
            try {
                RezkaService.prefetchSemaphore.withPermit {
                    RezkaService.getEpisodesForTranslator(numericPostId, translator.id, translator.url)
                }
            } catch (e: Exception) {
                // Ошибки при предзагрузке не критичны; cancellation stops the rest
                if (e is CancellationException) throw e
            }
        }
    }
}
