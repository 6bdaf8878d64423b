/*
 * A private no-argument callback that moves focus to the category dropdown via requestFocusSafe;
 * only this file can use it.
 */
package com.example.ui.tv

import androidx.compose.ui.focus.FocusRequester

private class ItemCategoryDropdownFocusAction(
    private val categoryDropdownFocusRequester: FocusRequester
) : () -> Unit {
    override fun invoke() {
        requestFocusSafe(categoryDropdownFocusRequester)
    }
}
