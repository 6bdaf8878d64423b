package com.example.ui.tv

import androidx.compose.ui.focus.FocusRequester

/**
 * Only calls requestFocusSafe on the trigger, same body as refocusTvRezkaDropdownTrigger.
 */
suspend fun tvRezkaDropdownNestedFocus(triggerRequester: FocusRequester) {
    triggerRequester.requestFocusSafe()
}
