/*
 * Animates the list straight to the comments section index, which is read once when the call
 * starts.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

internal suspend fun LazyListState.scrollToCommentsSectionAfterLoad(commentsSectionIndex: State<Int>) {
    val index = commentsSectionIndex.value
    animateScrollToItem(index)
}
