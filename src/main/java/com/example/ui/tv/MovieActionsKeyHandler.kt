/*
 * Decides where D-pad presses go from a movie action control. On key-down, Left always moves focus
 * to the trailer button. Down goes to the download button when a download callback exists and play
 * is enabled. Otherwise Down is consumed only when there are no comments, so focus stays put.
 * Other cases, key-up events included, return false and pass the event on.
 */
package com.example.ui.tv

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

import com.example.data.CommentItem

internal class MovieActionsKeyHandler(
    private val trailerButtonFocusRequester: FocusRequester,
    private val onDownloadClick: (() -> Unit)?,
    private val isPlayEnabled: Boolean,
    private val movieDownloadButtonFocusRequester: FocusRequester,
    private val displayComments: List<CommentItem>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down is handled, so a press triggers one focus move, not one on down and one on
        // up.
        if (event.type != KeyEventType.KeyDown) return false
        val keyCode = event.nativeKeyEvent.keyCode
        when (keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                requestFocusSafe(trailerButtonFocusRequester)
                return true
            }
            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                // With a null onDownloadClick or play disabled, the download button is never
                // targeted, even if comments are empty.
                if (onDownloadClick != null && isPlayEnabled) {
                    requestFocusSafe(movieDownloadButtonFocusRequester)
                    return true
                } else if (displayComments.isEmpty()) {
                    // Nothing below to move to, so the event is consumed and focus stays
                    return true
                }
                // Comments exist and no download target applies, so Down passes on.
                return false
            }
        }
        return false
    }
}
