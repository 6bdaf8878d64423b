/*
 * Handles key presses on the search field and reports whether each one was consumed. D-pad right
 * moves focus to the voice button unless the search field is flagged as focused. Enter or numpad
 * Enter commits the typed query, hides the keyboard and clears focus. Every other key returns
 * false.
 */
package com.example.ui.screens

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.example.ui.RezkaViewModel
import com.example.ui.tv.requestFocusSafe

class SearchKeyHandler(
    private val viewModel: RezkaViewModel,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val voiceButtonFocusRequester: FocusRequester,
    private val searchInputState: MutableState<String>,
    private val isSearchFocusedState: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val nativeEvent = event.nativeKeyEvent
        // The && short-circuits, so key-up events return false without running the when or its
        // side effects.
        return event.type == KeyEventType.KeyDown && when (nativeEvent.keyCode) {
            NativeKeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (!isSearchFocusedState.value) {
                    requestFocusSafe(voiceButtonFocusRequester)
                    true
                } else {
                    // Not consumed, so the press stays available to other handlers.
                    false
                }
            }
            NativeKeyEvent.KEYCODE_ENTER,
            NativeKeyEvent.KEYCODE_NUMPAD_ENTER -> {
                viewModel.commitSearchQuery(searchInputState.value)
                keyboardController?.hide()
                focusManager.clearFocus()
                true
            }
            else -> false
        }
    }
}
