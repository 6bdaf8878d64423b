/*
 * Key handler for the voice button: on key-down, d-pad left sends focus to the search bar and
 * d-pad right sends it to the filter button, and both are consumed. Other keys return false.
 */
package com.example.ui.screens

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import com.example.ui.tv.requestFocusSafe

class VoiceButtonDpadHandler(
    private val searchBarFocusRequester: FocusRequester,
    private val filterButtonFocusRequester: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val nativeEvent = event.nativeKeyEvent
        // Checking the type first keeps focus from moving twice per press, once on key-down and
        // again on key-up.
        return event.type == KeyEventType.KeyDown && when (nativeEvent.keyCode) {
            NativeKeyEvent.KEYCODE_DPAD_LEFT -> {
                requestFocusSafe(searchBarFocusRequester)
                true
            }
            NativeKeyEvent.KEYCODE_DPAD_RIGHT -> {
                requestFocusSafe(filterButtonFocusRequester)
                true
            }
            else -> false
        }
    }
}
