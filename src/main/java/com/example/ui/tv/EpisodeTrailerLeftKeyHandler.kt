/*
 * Moves focus to the trailer button when D-pad left goes down, consuming that event with true.
 * Key-up events and other keys return false and are left for the next handler.
 */
package com.example.ui.tv

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

private class EpisodeTrailerLeftKeyHandler(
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
