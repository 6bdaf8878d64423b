package com.example.ui.tv

import androidx.compose.ui.focus.FocusRequester

/** Asks for focus; a missing requester, or one not attached to any node yet, is passed over. */
fun requestFocusSafe(focusRequester: FocusRequester?) {
    try {
        focusRequester?.requestFocus()
    } catch (_: IllegalStateException) {
    }
}
