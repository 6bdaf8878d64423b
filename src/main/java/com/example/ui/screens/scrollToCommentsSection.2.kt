package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

internal suspend fun scrollToCommentsSection(
    lazyListState: LazyListState,
    commentsSectionIndex: State<Int>
) {
    // Negative indexes skip scrolling, since animateScrollToItem needs a non-negative index.
    if (commentsSectionIndex.value >= 0) {
        lazyListState.animateScrollToItem(commentsSectionIndex.value)
    }
}
