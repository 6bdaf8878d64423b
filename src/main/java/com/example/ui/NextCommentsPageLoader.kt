/*
 * Fetches one further page of comments and merges it into the captured comments state, always
 * clearing the loading flags.
 */
package com.example.ui

import com.example.data.RezkaService
import java.util.concurrent.CancellationException
import kotlin.math.max

private class NextCommentsPageLoader(
    private val postId: String,
    private val nextPage: Int,
    private val viewModel: RezkaViewModel,
    private val current: MovieCommentsState
) {
    suspend fun load() {
        try {
            val response = RezkaService.getComments(postId, nextPage)
            if (response.comments.isNotEmpty()) {
                viewModel.commentsPageCache[nextPage] = response
            }
            // Keep the first occurrence of each comment id
            val combined = (current.comments + response.comments).distinctBy { it.id }
            // totalPages never shrinks and is at least nextPage: with current 3, response 0 and
            // nextPage 4, it becomes 4. A zero total count keeps the old count.
            viewModel._commentsState.value = current.copy(
                comments = combined,
                currentPage = nextPage,
                totalPages = max(current.totalPages, max(response.totalPages, nextPage)),
                totalCount = if (response.totalCommentsCount > 0) response.totalCommentsCount else current.totalCount,
                isLoading = false,
                isLoadingMore = false,
                hasMore = response.hasMore
            )
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // On failure the latest state is copied, not the captured snapshot, so only the
            // loading-more flag changes.
            viewModel._commentsState.value = viewModel._commentsState.value.copy(isLoadingMore = false)
        }
    }
}
