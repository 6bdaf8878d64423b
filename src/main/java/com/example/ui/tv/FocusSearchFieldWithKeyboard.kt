package com.example.ui.tv

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Focuses the compact search field and shows the soft keyboard.
 */
internal suspend fun focusSearchFieldWithKeyboard(
    focusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
) {
    // Focus comes before showing the keyboard, so the keyboard opens for the search field.
    focusRequester.requestFocusSafe()
    keyboardController?.show()
}
