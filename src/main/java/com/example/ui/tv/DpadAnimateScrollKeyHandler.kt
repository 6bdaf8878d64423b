/*
 * Maps D-pad and page keys on a ScrollState screen to animated scrolls: each key-down launches a
 * coroutine in the given scope that builds a fresh DpadAnimateScrollUp or DpadAnimateScrollDown
 * with the shared scroll state and step.
 */
package com.example.ui.tv

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.ScrollState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DpadAnimateScrollKeyHandler(
    private val coroutineScope: CoroutineScope,
    private val scrollState: ScrollState,
    private val scrollStepPx: Int
) {
    operator fun invoke(keyEvent: KeyEvent): Boolean {
        // Only key-down triggers, so one press scrolls once.
        if (keyEvent.type != KeyEventType.KeyDown) return false

        val nativeKey = keyEvent.nativeKeyEvent.keyCode
        when (nativeKey) {
            AndroidKeyEvent.KEYCODE_DPAD_UP, AndroidKeyEvent.KEYCODE_PAGE_UP -> {
                coroutineScope.launch { DpadAnimateScrollUp(scrollState, scrollStepPx).invoke() }
            }
            AndroidKeyEvent.KEYCODE_DPAD_DOWN, AndroidKeyEvent.KEYCODE_PAGE_DOWN -> {
                coroutineScope.launch { DpadAnimateScrollDown(scrollState, scrollStepPx).invoke() }
            }
        }

        // Returns false even after scrolling, so other handlers still see the key.
        return false
    }
}
