/*
 * Validates the SSL fallback against the service's current base URL and publishes its report text,
 * or the exception message, to the result state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.ResilientSslEngine
import com.example.data.RezkaService

suspend fun runSslFallbackTest(
    sslFallbackResult: MutableState<String?>,
    isTestingSslFallback: MutableState<Boolean>
) {
    try {
        val details = ResilientSslEngine.testFallbackValidation(RezkaService.currentBaseUrl)
        sslFallbackResult.value = details
    } catch (e: Exception) {
        sslFallbackResult.value = "Ошибка: ${e.message}"
    } finally {
        // Runs in finally, so the flag clears after both success and failure.
        isTestingSslFallback.value = false
    }
}
