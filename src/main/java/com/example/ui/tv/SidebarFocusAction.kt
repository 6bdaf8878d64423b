/*
 * An internal no-argument callback that moves focus to the sidebar via requestFocusSafe.
 */
package com.example.ui.tv

import androidx.compose.ui.focus.FocusRequester

internal class SidebarFocusAction(
    private val sidebarFocusRequester: FocusRequester
) : () -> Unit {
    override fun invoke() {
        requestFocusSafe(sidebarFocusRequester)
    }
}
