/*
 * Focuses the requester looked up for index 0 and silently swallows any exception from the lookup
 * or request.
 */
package com.example.ui.screens

import androidx.compose.ui.focus.FocusRequester
import com.example.ui.tv.requestFocusSafe

internal suspend fun focusFirstItem(itemFocusRequesters: Map<Int, FocusRequester?>) {
    try {
        requestFocusSafe(getFocusRequesterForIndex(itemFocusRequesters, 0))
    } catch (_: Exception) {
    }
}
