/*
 * Turns PAGE_DOWN and PAGE_UP key-down events into fixed-pixel scrolls of a lazy grid. Each scroll
 * runs in a coroutine, so the key callback returns at once. The class implements the key-event
 * function type, so an instance can be passed straight to a key handler modifier, where true means
 * the event was consumed.
 */
package com.example.ui.tv

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ─────────────────────────────────────────────────────────────────────────────
// PAGE_UP/PAGE_DOWN scroll helper for LazyGridState-backed grid screens.
// ─────────────────────────────────────────────────────────────────────────────
internal class DpadScrollableKeyHandler(
    private val coroutineScope: CoroutineScope,
    private val lazyGridState: LazyGridState,
    private val scrollStepPx: Float,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val native = keyEvent.nativeKeyEvent
        // Key-up events are not consumed. Only key-downs scroll, and each auto-repeated key-down
        // scrolls again.
        if (keyEvent.type != KeyEventType.KeyDown) return false
        when (native.keyCode) {
            android.view.KeyEvent.KEYCODE_PAGE_DOWN -> {
                coroutineScope.launch {
                    // Any Exception from the scroll is swallowed, including cancellation when
                    // another scroll takes over. True is returned before the scroll has finished.
                    try { lazyGridState.scroll { scrollBy(scrollStepPx) } } catch (_: Exception) {}
                }.let { return true }
            }
            android.view.KeyEvent.KEYCODE_PAGE_UP -> {
                coroutineScope.launch {
                    // The negated step moves toward the start of the grid by the same distance.
                    try { lazyGridState.scroll { scrollBy(-scrollStepPx) } } catch (_: Exception) {}
                }.let { return true }
            }
            else -> return false
        }
    }
}
