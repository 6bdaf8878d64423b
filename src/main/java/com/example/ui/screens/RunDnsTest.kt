/*
 * Runs the view model's DNS lookup, then clears the testing flag and writes a one-line Russian
 * summary, or an error, into the result state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.ui.RezkaViewModel

suspend fun runDnsTest(
    viewModel: RezkaViewModel,
    isTestingDns: MutableState<Boolean>,
    dnsCheckResult: MutableState<String?>
) {
    val result = viewModel.testDnsLookup()
    isTestingDns.value = false
    if (result.success) {
        // An empty IP list drops the IP suffix entirely rather than printing an empty list.
        val ips = if (result.ips.isNotEmpty()) " • IP: ${result.ips.joinToString(", ")}" else ""
        dnsCheckResult.value = "Отклик: ${result.durationMs} мс • ${result.providerUsed}$ips"
    } else {
        // A failure with no message falls back to a generic DNS error text.
        val err = result.errorMessage ?: "ошибка DNS"
        dnsCheckResult.value = "Недоступно: $err"
    }
}
