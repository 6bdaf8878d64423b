/*
 * A function value that launches scrollToCommentsSection in the given scope, so that
 * non-suspending click handlers can start the animated scroll.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal val scrollToCommentsSection: (CoroutineScope, LazyListState, State<Int>) -> Unit =
        { scope, lazyListState, commentsSectionIndex ->
            scope.launch { lazyListState.scrollToCommentsSection(commentsSectionIndex) }
        }
