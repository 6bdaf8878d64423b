/*
 * Returns focus to the dropdown trigger through requestFocusSafe.
 */
package com.example.ui.tv

import androidx.compose.ui.focus.FocusRequester

suspend fun refocusTvRezkaDropdownTrigger(triggerRequester: FocusRequester) {
    triggerRequester.requestFocusSafe()
}
