package com.example.ui.tv

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

/**
 * D-pad handler for the control beside the compact search field: LEFT returns focus
 * to the search bar, DOWN is passed on to [onDown]. Other keys are not consumed.
 */
internal class TvCompactSearchArrowKeyHandler(
    private val searchBarFocusRequester: FocusRequester?,
    private val onDown: (() -> Unit)?,
) : (KeyEvent) -> Boolean {

    override fun invoke(value: KeyEvent): Boolean {
        return onKeyEvent(value)
    }

    private fun onKeyEvent(keyEvent: KeyEvent): Boolean {
        // KeyUp is never consumed.
        if (keyEvent.type != KeyEventType.KeyDown) {
            return false
        }
        return when (keyEvent.nativeKeyEvent.keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                // LEFT and DOWN are consumed even when the requester or callback is null, so
                // default focus traversal never runs for them.
                searchBarFocusRequester?.requestFocusSafe()
                true
            }
            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                onDown?.invoke()
                true
            }
            else -> false
        }
    }
}
