package com.example.ui.tv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

/**
 * Shared key handler for the compact search bar.
 */
internal class TvCompactSearchKeyHandler(
    private val onLeft: (() -> Unit)?,
    private val voiceButtonFocusRequester: FocusRequester?,
    private val onVoiceSearchClick: (() -> Unit)?,
    private val onRight: (() -> Unit)?,
    private val onDown: (() -> Unit)?,
    private val isEditing: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {

    override fun invoke(value: KeyEvent): Boolean {
        return onKeyEvent(value)
    }

    /**
     * Key handler for search bar while it is not being edited: left and down go to the
     * neighbours, right prefers the voice button when one is shown.
     */
    private fun onKeyEvent(keyEvent: KeyEvent): Boolean {
        // Only KeyDown is handled. KeyUp and the other keys return false.
        if (keyEvent.type == KeyEventType.KeyDown) {
            when (keyEvent.nativeKeyEvent.keyCode) {
                android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // While editing, the arrows are not consumed, so they are passed on to the
                    // text field.
                    if (!isEditing.value && onDown != null) { onDown.invoke(); return true }
                }
                android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (!isEditing.value && onLeft != null) { onLeft.invoke(); return true }
                }
                android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // RIGHT goes to the voice button only when both its requester and its click
                    // handler exist. Otherwise it falls back to onRight.
                    if (!isEditing.value && voiceButtonFocusRequester != null
                        && onVoiceSearchClick != null) {
                        voiceButtonFocusRequester.requestFocusSafe()
                        return true
                    }
                    if (!isEditing.value && onRight != null) { onRight.invoke(); return true }
                }
            }
        }
        // Keys that are not handled are passed on unconsumed.
        return false
    }
}
