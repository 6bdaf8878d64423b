package com.example.ui.tv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Commits the compact search query on ENTER / NUMPAD_ENTER / DPAD_CENTER on a
 * hardware remote, marks the bar as no longer editing, hides the soft keyboard,
 * and clears the IME-bar focus so the next D-pad key event drives the catalog.
 */
internal class TvCompactSearchCommitKeyHandler(
    private val onSearchCommit: (() -> Unit)?,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val isEditing: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {

    override fun invoke(value: KeyEvent): Boolean {
        return onKeyEvent(value)
    }

    private fun onKeyEvent(keyEvent: KeyEvent): Boolean {
        val keyCode = keyEvent.nativeKeyEvent.keyCode
        // Only KeyDown is handled, so one press commits once and its KeyUp is not consumed.
        if (keyEvent.type == KeyEventType.KeyDown &&
            (keyCode == android.view.KeyEvent.KEYCODE_ENTER
                    || keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER
                    || keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER)
        ) {
            // With no commit callback, editing still ends and the keyboard is still hidden.
            onSearchCommit?.invoke()
            isEditing.value = false
            keyboardController?.hide()
            // With force = false, focus stays put if a focused element has captured it.
            focusManager.clearFocus(force = false)
            // The key is consumed so the text field does not also receive it.
            return true
        }
        return false
    }
}
