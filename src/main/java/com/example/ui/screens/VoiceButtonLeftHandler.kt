/*
 * Key handler that, on a d-pad left key-down, sends focus to the voice button and consumes the
 * event. Anything else returns false.
 */
package com.example.ui.screens

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import com.example.ui.tv.requestFocusSafe

class VoiceButtonLeftHandler(
    private val voiceButtonFocusRequester: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val nativeEvent = event.nativeKeyEvent
        return event.type == KeyEventType.KeyDown &&
            nativeEvent.keyCode == NativeKeyEvent.KEYCODE_DPAD_LEFT &&
            run {
                requestFocusSafe(voiceButtonFocusRequester)
                true
            }
    }
}
