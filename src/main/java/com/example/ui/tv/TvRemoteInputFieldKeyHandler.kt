/*
 * Handles remote keys for a text field being edited: a center or Enter key-down commits, leaves
 * edit mode, hides the keyboard and moves focus, while other keys pass through unhandled.
 * lastActivationTime and isEditing are state shared with the caller.
 */
package com.example.ui.tv

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Returns true if the key event was handled (consumed).
 */
internal class TvRemoteInputFieldKeyHandler(
    private val onCommit: (() -> Unit)?,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val localRequester: FocusRequester,
    private val lastActivationTime: MutableLongState,
    private val isEditing: MutableState<Boolean>
) {
    operator fun invoke(keyEvent: KeyEvent): Boolean {
        if (keyEvent.type != KeyEventType.KeyDown) return false

        val now = System.currentTimeMillis()
        val timeSinceActivation = now - lastActivationTime.longValue

        return when (keyEvent.key) {
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                // Presses within 250 ms of activation, for example 200 ms, are still consumed but
                // do not commit, so a press right after activation cannot end editing at once.
                if (timeSinceActivation > 250) {
                    onCommit?.invoke()
                    isEditing.value = false
                    keyboardController?.hide()
                    // Focus is cleared before being requested again through localRequester.
                    focusManager.clearFocus()
                    localRequester.requestFocusSafe()
                }
                true
            }
            else -> false
        }
    }
}
