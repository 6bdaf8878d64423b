/*
 * Animates the list to the comments section and does nothing while the index is negative.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

internal suspend fun LazyListState.scrollToCommentsSection(
    commentsSectionIndex: State<Int>
) {
    if (commentsSectionIndex.value >= 0) {
        animateScrollToItem(commentsSectionIndex.value)
    }
}
