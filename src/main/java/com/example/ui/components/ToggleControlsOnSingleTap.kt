package com.example.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// After a short wait, toggles the controls if no seek gesture has claimed the tap.
private suspend fun toggleControlsOnSingleTap(
    isTvCursorConfigured: Boolean,
    gestureCurrentSide: MutableState<SeekSide>,
    showControls: MutableState<Boolean>,
    controlsInteractionKey: MutableIntState,
    isRemoteActive: MutableState<Boolean>
) {
    // A seek gesture that starts during this 200 ms wait claims the tap and leaves the controls
    // unchanged.
    delay(200)
    if (gestureCurrentSide.value == SeekSide.NONE) {
        showControls.value = !showControls.value
        val current = controlsInteractionKey.intValue
        // A new key value marks a fresh interaction.
        controlsInteractionKey.intValue = current + 1
        if (!isTvCursorConfigured) {
            isRemoteActive.value = false
        }
    }
}
