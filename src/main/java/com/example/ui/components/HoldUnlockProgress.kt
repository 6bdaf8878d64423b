/*
 * Progress comes from wall-clock time since startTime rather than from a count of ticks, so late
 * 16 ms delays cannot stretch the hold. The loop ends on completion, which flags success and
 * breaks, or when the caller's job is cancelled.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.example.ui.haptics.HapticEngine
import com.example.ui.haptics.HapticType
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

// Updates the hold progress about once per frame and unlocks the screen once the hold duration has elapsed.
@Suppress("LongParameterList")
internal suspend fun holdUnlockProgress(
    startTime: Long,
    holdDurationMs: Long,
    unlockedSuccessfully: Ref.BooleanRef,
    unlockHoldProgress: MutableFloatState,
    isScreenLocked: MutableState<Boolean>,
    isHoldingUnlock: MutableState<Boolean>,
    showLockOverlay: MutableState<Boolean>,
    showControls: MutableState<Boolean>
) {
    while (true) {
        val elapsed = System.currentTimeMillis() - startTime
        // With 2000 ms, 500 ms elapsed gives 0.25, and clamping caps a late final tick at 1.
        val progressFraction = (elapsed.toFloat() / holdDurationMs).coerceIn(0f, 1f)
        setUnlockHoldProgress(unlockHoldProgress, progressFraction)
        if (elapsed >= holdDurationMs) {
            // Tells holdToUnlockGesture to skip its early-release reset.
            unlockedSuccessfully.element = true
            setScreenLocked(isScreenLocked, false)
            setHoldingUnlock(isHoldingUnlock, false)
            setUnlockHoldProgress(unlockHoldProgress, 0f)
            setShowLockOverlayValue(showLockOverlay, false)
            setShowControls(showControls, true)
            HapticEngine.get().perform(HapticType.CONFIRM)
            break
        }
        // delay is the point where cancellation from the gesture handler stops the loop.
        delay(16)
    }
}
