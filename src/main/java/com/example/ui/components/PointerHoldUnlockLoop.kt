/*
 * Keeps the hold-to-unlock handler attached to a pointer input scope, where awaitEachGesture runs
 * holdToUnlockGesture once for each press. The receiver CoroutineScope is passed down so that the
 * timer jobs run in it rather than in the pointer-event scope.
 */
package com.example.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

// Handles hold-to-unlock gestures one after another for as long as the coroutine is active.
@Suppress("LongParameterList")
internal suspend fun CoroutineScope.pointerHoldUnlockLoop(
    pointerInput: PointerInputScope,
    isHoldingUnlock: MutableState<Boolean>,
    unlockHoldProgress: MutableFloatState,
    isScreenLocked: MutableState<Boolean>,
    showLockOverlay: MutableState<Boolean>,
    showControls: MutableState<Boolean>,
    lockOverlayInteractionKey: MutableIntState
) {
    while (true) {
        pointerInput.awaitEachGesture {
            // this@pointerHoldUnlockLoop selects the outer CoroutineScope, because inside this
            // block this refers to the AwaitPointerEventScope.
            holdToUnlockGesture(this@pointerHoldUnlockLoop, isHoldingUnlock, unlockHoldProgress, isScreenLocked, showLockOverlay, showControls, lockOverlayInteractionKey)
        }
    }
}
