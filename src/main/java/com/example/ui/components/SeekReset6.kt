package com.example.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Clears the double-tap seek indicator once taps have stopped for a moment.
internal suspend fun seekReset6(
    activeSeekSide: MutableState<SeekSide>,
    accumulatedSeekSeconds: MutableIntState
) {
    // The delay is cancellable: if the job is cancelled within 900 ms, neither value is reset.
    delay(900)
    activeSeekSide.value = SeekSide.NONE
    accumulatedSeekSeconds.intValue = 0
}
