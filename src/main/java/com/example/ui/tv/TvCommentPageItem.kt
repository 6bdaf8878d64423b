/*
 * Draws one page-number chip of a TV comment pager. Each lazy-list slot calls the instance with
 * its index, the matching page number is compared with the comments state's current page to pick
 * colours, and a click passes that page number to the load callback. Focus handling and scrolling
 * go through tvFocusableItem with the shared right-side list state.
 */
package com.example.ui.tv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ui.MovieCommentsState
import com.example.ui.theme.CinemaCard
import com.example.ui.theme.CinemaPrimary
import com.example.ui.theme.CinemaSecondary

/**
 * Inputs are shared by every chip, so each slot needs only its index; items holds page numbers,
 * not positions.
 */
class TvCommentPageItem(
    private val items: List<Int>,
    private val commentsState: MovieCommentsState,
    private val onLoadCommentsPage: (Int) -> Unit,
    private val rightScrollState: LazyListState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val page = items[index]
        // With items [1, 2, 3], index 1 and currentPage 2, page is 2, so this chip is selected.
        val isSelected = page == commentsState.currentPage
        // A selected page uses CinemaPrimary for fill and border alike, so the border blends in.
        val background = if (isSelected) CinemaPrimary else CinemaCard
        // Click handler is recreated only when the callback or page changes
        val onClick = remember(onLoadCommentsPage, page) { { onLoadCommentsPage(page) } }
        // The same 8.dp rounded shape goes to the focus modifier and to the Surface, so both
        // follow the same outline.
        Surface(
            modifier = Modifier.tvFocusableItem(
                onClick = onClick,
                shape = RoundedCornerShape(8.dp),
                lazyListState = rightScrollState
            ),
            shape = RoundedCornerShape(8.dp),
            color = background,
            border = BorderStroke(
                1.dp,
                if (isSelected) CinemaPrimary
                else CinemaSecondary.copy(alpha = 0.3f)
            )
        ) {
            CommentPageContent(page = page, isSelected = isSelected)
        }
    }
}
