/*
 * Callable whose focus target is fixed at construction: when isCollection is true it focuses the
 * section requester, otherwise the back requester; either requester may be null.
 */
package com.example.ui.screens

import androidx.compose.ui.focus.FocusRequester
import com.example.ui.tv.requestFocusSafe

internal class FocusSectionOrBack(
    private val isCollection: Boolean,
    private val sectionFocusRequester: FocusRequester?,
    private val backFocusRequester: FocusRequester?
) : () -> Unit {
    private fun focus() {
        if (isCollection) {
            requestFocusSafe(sectionFocusRequester)
        } else {
            requestFocusSafe(backFocusRequester)
        }
    }

    override fun invoke() {
        focus()
    }
}
