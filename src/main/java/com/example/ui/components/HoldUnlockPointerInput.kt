package com.example.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.coroutineScope

internal class HoldUnlockPointerInput(
    private val isHoldingUnlock: MutableState<Boolean>,
    private val unlockHoldProgress: MutableFloatState,
    private val isScreenLocked: MutableState<Boolean>,
    private val showLockOverlay: MutableState<Boolean>,
    private val showControls: MutableState<Boolean>,
    private val lockOverlayInteractionKey: MutableIntState
) {

    /** The unlock button's pointer input block. */
    suspend fun invoke(scope: PointerInputScope) {
        // coroutineScope gives pointerHoldUnlockLoop a scope for child coroutines and suspends until
        // they all finish; one failing child cancels the others.
        coroutineScope {
            this@coroutineScope.pointerHoldUnlockLoop(
                scope, isHoldingUnlock, unlockHoldProgress,
                isScreenLocked, showLockOverlay, showControls, lockOverlayInteractionKey
            )
        }
    }

}
