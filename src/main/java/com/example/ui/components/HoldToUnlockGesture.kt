/*
 * Handles one press of the hold-to-unlock gesture. The first down launches holdUnlockProgress in
 * the caller's scope, and the handler then suspends until the pointer lifts or the gesture is
 * cancelled. Cancelling that job and then reading the shared BooleanRef decides the outcome: a
 * press released before the timer finishes resets the hold state and increments
 * lockOverlayInteractionKey.
 */
package com.example.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Runs the unlock timer while the pointer is held; releasing early resets the progress.
@Suppress("LongParameterList")
internal suspend fun AwaitPointerEventScope.holdToUnlockGesture(
    scope: CoroutineScope,
    isHoldingUnlock: MutableState<Boolean>,
    unlockHoldProgress: MutableFloatState,
    isScreenLocked: MutableState<Boolean>,
    showLockOverlay: MutableState<Boolean>,
    showControls: MutableState<Boolean>,
    lockOverlayInteractionKey: MutableIntState
) {
    // requireUnconsumed = false lets a down that another handler already consumed still start the
    // hold.
    awaitFirstDown(requireUnconsumed = false)
    setHoldingUnlock(isHoldingUnlock, true)
    val startTime = System.currentTimeMillis()
    val holdDurationMs = 2000L
    // Only the timer coroutine sets this flag. It is read after cancel to tell a completed hold
    // from an early release.
    val unlockedSuccessfully = Ref.BooleanRef()
    val holdJob = scope.launch {
        holdUnlockProgress(startTime, holdDurationMs, unlockedSuccessfully, unlockHoldProgress, isScreenLocked, isHoldingUnlock, showLockOverlay, showControls)
    }
    waitForUpOrCancellation()
    holdJob.cancel()
    if (!unlockedSuccessfully.element) {
        setHoldingUnlock(isHoldingUnlock, false)
        setUnlockHoldProgress(unlockHoldProgress, 0f)
        setLockOverlayKey(lockOverlayInteractionKey, lockOverlayKeyValue(lockOverlayInteractionKey) + 1)
    }
}
