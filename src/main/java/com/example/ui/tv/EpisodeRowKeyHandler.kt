/*
 * Handles D-pad keys for one cell of an episode row, using its column and row position. Only
 * key-down is examined. Left from column 0 moves focus to the trailer button. Down on the last row
 * is swallowed when there are no comments. Everything else returns false so the event passes on.
 */
package com.example.ui.tv

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

internal class EpisodeRowKeyHandler(
    private val colIndex: Int,
    private val trailerButtonFocusRequester: FocusRequester,
    private val isLastEpisodeRow: Boolean,
    private val hasNoComments: Boolean
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        val keyCode = event.nativeKeyEvent.keyCode
        when (keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Only the first column leaves for the trailer button; in any other column, Left
                // returns false and passes on.
                if (colIndex == 0) {
                    requestFocusSafe(trailerButtonFocusRequester)
                    return true
                }
                return false
            }
            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                // Both must hold: true is returned without a focus request, so focus stays on this
                // row.
                if (isLastEpisodeRow && hasNoComments) {
                    return true
                }
                return false
            }
        }
        return false
    }
}
