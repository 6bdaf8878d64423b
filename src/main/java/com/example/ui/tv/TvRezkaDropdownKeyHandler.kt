/*
 * Maps each D-pad direction on key down to an optional callback and reports whether the event was
 * consumed.
 */
package com.example.ui.tv

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

/**
 * A null callback leaves its direction unhandled, so that key returns false and can reach outer
 * key handlers.
 */
class TvRezkaDropdownKeyHandler(
    private val onUp: (() -> Unit)?,
    private val onDown: (() -> Unit)?,
    private val onLeft: (() -> Unit)?,
    private val onRight: (() -> Unit)?
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        if (keyEvent.type == KeyEventType.KeyDown) {
            when (keyEvent.nativeKeyEvent.keyCode) {
                android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                    if (onUp != null) {
                        onUp()
                        return true
                    }
                }
                android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (onDown != null) {
                        onDown()
                        return true
                    }
                }
                android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (onLeft != null) {
                        onLeft()
                        return true
                    }
                }
                android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (onRight != null) {
                        onRight()
                        return true
                    }
                }
            }
        }
        // Key-up events and all other keys return false, even when a callback exists for that
        // direction.
        return false
    }
}
