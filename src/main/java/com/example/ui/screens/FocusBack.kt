/*
 * Callable that moves focus to the back requester through requestFocusSafe, passing the possibly
 * null requester unchanged.
 */
package com.example.ui.screens

import androidx.compose.ui.focus.FocusRequester
import com.example.ui.tv.requestFocusSafe

internal class FocusBack(
    private val backFocusRequester: FocusRequester?
) : () -> Unit {
    private fun focus() = requestFocusSafe(backFocusRequester)

    override fun invoke() {
        focus()
    }
}
