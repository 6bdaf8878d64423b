/*
 * Handles D-pad left by asking requestFocusSafe to focus the trailer button and returning true.
 * Any other key, or a key-up, returns false.
 */
package com.example.ui.tv

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

internal class TrailerLeftKeyHandler(
    private val trailerButtonFocusRequester: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type == KeyEventType.KeyDown && event.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT) {
            requestFocusSafe(trailerButtonFocusRequester)
            return true
        }
        return false
    }
}
