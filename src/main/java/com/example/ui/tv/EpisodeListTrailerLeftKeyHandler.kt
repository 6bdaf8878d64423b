/*
 * Sends focus to the trailer button on D-pad left. A key-down of DPAD_LEFT calls requestFocusSafe
 * and returns true to consume the event. Key-up events and all other keys return false and pass
 * on.
 */
package com.example.ui.tv

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

private class EpisodeListTrailerLeftKeyHandler(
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
