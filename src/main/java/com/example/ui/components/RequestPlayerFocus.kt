/*
 * Moves focus to the player only when it is neither floating nor in picture-in-picture, and
 * ignores any exception requestFocus throws.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal fun requestPlayerFocus(
    playerFocusRequester: FocusRequester,
    isFloating: MutableState<Boolean>,
    isInPipMode: MutableState<Boolean>,
) {
    if (!isFloating.value && !isInPipMode.value) {
        try {
            playerFocusRequester.requestFocus()
        } catch (_: Exception) {
        }
    }
}
