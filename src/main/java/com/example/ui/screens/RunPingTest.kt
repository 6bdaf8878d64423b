/*
 * Checks the currently selected mirror through the view model, clears the pinging flag and stores
 * a Russian status line in the result state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.ui.RezkaViewModel

suspend fun runPingTest(
    viewModel: RezkaViewModel,
    currentMirror: State<String>,
    isPinging: MutableState<Boolean>,
    pingResult: MutableState<String?>
) {
    val result = viewModel.testMirror(currentMirror.value)
    isPinging.value = false
    if (result.isSuccess) {
        // A success carrying a null value still shows as 0 ms.
        pingResult.value = "Отклик: ${result.getOrNull() ?: 0L} мс (Каталог доступен)"
    } else {
        // A failure without an exception message is reported as a timeout.
        val err = result.exceptionOrNull()?.message ?: "таймаут"
        pingResult.value = "Недоступно: $err"
    }
}
