/*
 * Reads gesture flags that the caller keeps updating through shared Ref holders, and records a
 * successful hold in is2xHoldTriggered so the caller can see it fired.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.example.ui.haptics.HapticEngine
import com.example.ui.haptics.HapticType
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

// A single finger held still for a second switches playback to 2x speed.
private suspend fun hold2xJob(
    isMultiTouch: Ref.BooleanRef,
    maxDistancePx: Ref.FloatRef,
    is2xHoldTriggered: Ref.BooleanRef,
    exoPlayer: ExoPlayer,
    isPlayWhenReady: MutableState<Boolean>
) {
    delay(1000)
    // Both checks happen only after the delay, so any second finger or movement recorded in the
    // holders during the wait cancels the switch.
    if (!isMultiTouch.element && maxDistancePx.element < 48f) {
        is2xHoldTriggered.element = true
        exoPlayer.setPlaybackSpeed(2.0f)
        // Paused playback is also started, and isPlayWhenReady is set to match the player.
        if (!exoPlayer.isPlaying) {
            exoPlayer.play()
            isPlayWhenReady.value = true
        }
        HapticEngine.get().perform(HapticType.SELECTION)
    }
}
