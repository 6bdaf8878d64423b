/*
 * Waits 280 ms, then flips the filters-expanded flag, reading its value only after the wait.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun toggleFiltersAfterDelay(isFiltersExpandedState: MutableState<Boolean>) {
    delay(280)
    isFiltersExpandedState.value = !isFiltersExpandedState.value
}
