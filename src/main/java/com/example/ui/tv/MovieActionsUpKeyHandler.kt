/*
 * Handles D-pad keys for movie actions. On key-down, Up moves focus to mainActionFocusRequester
 * and Left to the trailer button, both consuming the event. Down is consumed only when
 * displayComments is empty, which keeps focus here. Otherwise Down, other keys and key-up events
 * return false and pass on.
 */
package com.example.ui.tv

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

import com.example.data.CommentItem

internal class MovieActionsUpKeyHandler(
    private val mainActionFocusRequester: FocusRequester,
    private val trailerButtonFocusRequester: FocusRequester,
    private val displayComments: List<CommentItem>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        val keyCode = event.nativeKeyEvent.keyCode
        when (keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                requestFocusSafe(mainActionFocusRequester)
                return true
            }
            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                requestFocusSafe(trailerButtonFocusRequester)
                return true
            }
            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (displayComments.isEmpty()) {
                    // Consumed without a focus request, so focus does not leave this control.
                    return true
                }
                return false
            }
        }
        return false
    }
}
