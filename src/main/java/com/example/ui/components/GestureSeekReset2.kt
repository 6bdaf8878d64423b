package com.example.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Clears both the gesture seek state and the seek indicator after a short pause.
internal suspend fun gestureSeekReset2(
    gestureCurrentSide: MutableState<SeekSide>,
    gestureAccumulatedSec: MutableIntState,
    activeSeekSide: MutableState<SeekSide>,
    accumulatedSeekSeconds: MutableIntState
) {
    // The delay is cancellable: if the job is cancelled within 850 ms, none of the four resets
    // run, so gesture and indicator state keep their values.
    delay(850)
    gestureCurrentSide.value = SeekSide.NONE
    gestureAccumulatedSec.intValue = 0
    activeSeekSide.value = SeekSide.NONE
    accumulatedSeekSeconds.intValue = 0
}
