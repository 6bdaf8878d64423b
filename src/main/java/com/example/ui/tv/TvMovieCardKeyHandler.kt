/*
 * Turns D-pad key-down events into moves within a row-major grid of cards with safeCols columns,
 * passing each target index to onNavigateIndex. The handler is itself the key callback: true means
 * the event was consumed, false lets it propagate. Up and left leave the grid through onUp and
 * onLeft at the top row or first column, when those callbacks exist. Down and right always consume
 * the key, even when focus cannot move.
 */
package com.example.ui.tv

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

class TvMovieCardKeyHandler(
    private val index: Int,
    private val safeCols: Int,
    private val totalItems: Int,
    private val onNavigateIndex: (Int) -> Unit,
    private val onUp: (() -> Unit)?,
    private val isFirstColumn: Boolean,
    private val onLeft: (() -> Unit)?
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        if (keyEvent.type == KeyEventType.KeyDown) {
            when (keyEvent.nativeKeyEvent.keyCode) {
                android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                    // Any index of at least safeCols has a row above; with safeCols 4, index 6
                    // moves to 2, while index 2 goes to onUp.
                    if (index >= safeCols) {
                        onNavigateIndex(index - safeCols)
                        return true
                    } else if (onUp != null) {
                        onUp()
                        return true
                    }
                }
                android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                    val targetIndex = index + safeCols
                    // With 4 columns and 10 items, index 5 moves to 9, but index 7 targets 11,
                    // which is past the end, so it jumps to 9 instead.
                    if (targetIndex < totalItems) {
                        onNavigateIndex(targetIndex)
                        return true
                    } else {
                        // No full row below: jump to the last item, but always consume the key
                        if (index < totalItems - 1) {
                            onNavigateIndex(totalItems - 1)
                        }
                        return true
                    }
                }
                android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // isFirstColumn is passed in, not derived from index, so it must agree with
                    // safeCols; in the first column without onLeft, the key falls through to
                    // false.
                    if (isFirstColumn) {
                        if (onLeft != null) {
                            onLeft()
                            return true
                        }
                    } else {
                        onNavigateIndex(index - 1)
                        return true
                    }
                }
                android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // Stay put at the end of a row or on the last item, still consuming the key
                    if ((index + 1) % safeCols != 0 && index != totalItems - 1) {
                        onNavigateIndex(index + 1)
                    }
                    return true
                }
            }
        }
        // Reached for key-up events, other keys, and up or left with no move or callback
        // available.
        return false
    }
}
