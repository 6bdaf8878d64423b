/*
 * Fetches one comments page for a post and writes it into the view model's comments state as a
 * copy of the snapshot it was given. Only non-empty pages are cached, keyed by page number.
 */
package com.example.ui

import com.example.data.RezkaService
import java.util.concurrent.CancellationException

/**
 * Загрузка страницы комментариев.
 */
internal class LoadCommentsPageAction(
    private val postId: String,
    private val page: Int,
    private val viewModel: RezkaViewModel,
    private val current: MovieCommentsState,
) {
    /**
     * totalPages never shrinks and always covers the requested page: current 3, result 0 and page
     * 5 gives 5.
     */
    suspend fun run() {
        try {
            val result = RezkaService.getComments(postId, page)
            if (result.comments.isNotEmpty()) {
                viewModel.commentsPageCache[page] = result
            }

            // Пустой ответ не затирает уже показанные комментарии
            viewModel._commentsState.value = current.copy(
                comments = if (result.comments.isNotEmpty()) result.comments else current.comments,
                currentPage = page,
                totalPages = maxOf(current.totalPages, result.totalPages, page),
                totalCount = result.totalCommentsCount.takeIf { it > 0 } ?: current.totalCount,
                isLoadingMore = false,
                isLoadingPage = false,
                hasMore = result.hasMore,
            )
        } catch (e: Exception) {
            // Cancellation is rethrown; other errors only clear the loading flags on the live
            // state.
            if (e is CancellationException) throw e
            viewModel._commentsState.value = viewModel._commentsState.value.copy(
                isLoadingMore = false,
                isLoadingPage = false,
            )
        }
    }
}
