/*
 * Moves focus to the category dropdown through requestFocusSafe, as a no-argument callback.
 */
package com.example.ui.tv

import androidx.compose.ui.focus.FocusRequester

internal class CategoryDropdownFocusAction(
    private val categoryDropdownFocusRequester: FocusRequester
) : () -> Unit {
    override fun invoke() {
        requestFocusSafe(categoryDropdownFocusRequester)
    }
}
