/*
 * Waits 900 ms, then hides the seek indicator and zeroes its accumulated seconds.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun resetSeekIndicator(
    activeSeekSide: MutableState<SeekSide>,
    accumulatedSeekSeconds: MutableIntState,
) {
    // Cancelling the calling coroutine during this wait leaves both states unchanged.
    delay(900L)
    activeSeekSide.value = SeekSide.NONE
    accumulatedSeekSeconds.intValue = 0
}
