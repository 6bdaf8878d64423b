/*
 * Maps D-pad and page keys on a LazyListState screen to non-animated fixed-pixel scrolls: each
 * key-down launches a coroutine that runs DpadScrollUp or DpadScrollDown, which move the list by
 * the step through LazyListState.scroll.
 */
package com.example.ui.tv

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DpadScrollKeyHandler(
    private val coroutineScope: CoroutineScope,
    private val lazyListState: LazyListState,
    private val scrollStepPx: Float
) {
    operator fun invoke(keyEvent: KeyEvent): Boolean {
        // Key-up is ignored so each press scrolls once.
        if (keyEvent.type != KeyEventType.KeyDown) return false

        val nativeKey = keyEvent.nativeKeyEvent.keyCode
        // Other keys launch nothing and pass through unchanged.
        when (nativeKey) {
            AndroidKeyEvent.KEYCODE_DPAD_UP, AndroidKeyEvent.KEYCODE_PAGE_UP -> {
                coroutineScope.launch { DpadScrollUp(lazyListState, scrollStepPx).invoke() }
            }
            AndroidKeyEvent.KEYCODE_DPAD_DOWN, AndroidKeyEvent.KEYCODE_PAGE_DOWN -> {
                coroutineScope.launch { DpadScrollDown(lazyListState, scrollStepPx).invoke() }
            }
        }

        // The event is never consumed
        return false
    }
}
