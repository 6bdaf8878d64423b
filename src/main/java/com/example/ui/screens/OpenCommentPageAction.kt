/*
 * Click handler for a comment page button. It gives selection haptic feedback, asks the view model
 * for that page, and then scrolls the list to the comments section in the given scope.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

import com.example.ui.RezkaViewModel
import com.example.ui.haptics.HapticEngine
import com.example.ui.haptics.HapticType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OpenCommentPageAction(
    private val viewModel: RezkaViewModel,
    private val pageNum: Int,
    private val scope: CoroutineScope,
    private val commentsLazyListState: LazyListState,
    private val commentsSectionIndex: State<Int>
) : () -> Unit {
    override fun invoke() {
        HapticEngine.get().perform(HapticType.SELECTION)
        viewModel.loadCommentsPage(pageNum)
        scope.launch {
            // The section index is read when this coroutine runs, not at click time.
            commentsLazyListState.scrollToCommentsSectionAfterLoad(commentsSectionIndex)
        }
    }
}
