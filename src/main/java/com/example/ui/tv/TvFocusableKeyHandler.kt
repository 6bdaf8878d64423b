/*
 * Handles D-pad center and both Enter keys for a focusable TV item. On key-down it marks the item
 * pressed and records its bounds. On key-up it clears the press, records the bounds again, starts
 * the selection burst animation, plays a soft haptic click and then calls onClick. The shared
 * pressed state is written here and read elsewhere.
 */
package com.example.ui.tv

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import com.example.ui.haptics.HapticEngine
import com.example.ui.haptics.HapticType
import kotlinx.coroutines.CoroutineScope

// ─────────────────────────────────────────────────────────────────────────────
// D-pad center / Enter key handler for focusable TV items
// ─────────────────────────────────────────────────────────────────────────────
internal class TvFocusableKeyHandler(
    private val recordCardBounds: () -> Unit,
    private val haptic: HapticEngine,
    private val onClick: () -> Unit,
    private val isPressedState: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val selectionBurstAnim: Animatable<Float, AnimationVector1D>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val native = keyEvent.nativeKeyEvent
        when {
            native.keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER
                || native.keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER
                || native.keyCode == android.view.KeyEvent.KEYCODE_ENTER -> {
                // Consuming the key-down as well as the key-up stops the system from acting on the
                // press by itself.
                if (keyEvent.type == KeyEventType.KeyDown) {
                    isPressedState.value = true
                    recordCardBounds()
                    return true
                } else if (keyEvent.type == KeyEventType.KeyUp) {
                    isPressedState.value = false
                    recordCardBounds()
                    triggerSelectionAnimation(coroutineScope, selectionBurstAnim)
                    haptic.perform(HapticType.SOFT_CLICK)
                    // onClick runs last, after the pressed state has been cleared and the
                    // animation and haptic have been started.
                    onClick()
                    return true
                }
            }
        }
        // Reached for all other keys, and for matching keys whose event type is neither down nor
        // up.
        return false
    }
}
