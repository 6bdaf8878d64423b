/*
 * Handles D-pad key presses for a collection card at a fixed index in a grid of safeCols columns.
 * Moves that stay inside the grid go through onNavigateIndex, and only leaving the top row or the
 * first column calls onUp or onLeft. A direction counts as consumed when the callback it needed
 * was present.
 */
package com.example.ui.screens

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

// Moves focus through the grid on D-pad presses; returns whether the event was consumed.
internal class CollectionCardKeyHandler(
    private val index: Int,
    private val safeCols: Int,
    private val onNavigateIndex: ((Int) -> Unit)?,
    private val totalItems: Int,
    private val onUp: (() -> Unit)?,
    private val isFirstColumn: Boolean,
    private val onLeft: (() -> Unit)?,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types pass through unhandled.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.nativeKeyEvent.keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                if (index >= safeCols) {
                    onNavigateIndex?.invoke(index - safeCols) != null
                } else {
                    onUp?.invoke() != null
                }
            }
            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                val nextDown = index + safeCols
                if (onNavigateIndex != null && nextDown < totalItems) {
                    onNavigateIndex.invoke(nextDown)
                    true
                } else {
                    // With 10 items in 4 columns, DOWN from index 7 finds no index 11, so focus
                    // jumps to the last card, 9; from 9 it stays put but the press is still
                    // consumed.
                    val safeLastIndex = totalItems - 1
                    if (index < safeLastIndex) {
                        onNavigateIndex?.invoke(safeLastIndex)
                    }
                    onNavigateIndex != null
                }
            }
            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (isFirstColumn) {
                    onLeft?.invoke() != null
                } else {
                    onNavigateIndex?.invoke(index - 1) != null
                }
            }
            android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // Expects safeCols above zero; with 4 columns, index 3 ends its row, so RIGHT is
                // consumed without moving.
                val isAtEndOfRow = (index + 1) % safeCols == 0
                val isLastCardInList = index == totalItems - 1
                if (isAtEndOfRow || isLastCardInList) {
                    true
                } else {
                    onNavigateIndex?.invoke(index + 1) != null
                }
            }
            else -> false
        }
    }
}
