/*
 * Draws one numbered page chip in a horizontal lazy list of comment pages. The page number is read
 * by index and compared with the current page in the comments state. The match is highlighted and
 * cannot be clicked. While loading, no chip can be clicked. Clicking any other chip runs an
 * OpenCommentPageAction built from the view model, coroutine scope, list state and comments
 * section index.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.MovieCommentsState
import com.example.ui.RezkaViewModel
import com.example.ui.theme.CinemaCard
import com.example.ui.theme.CinemaPrimary
import com.example.ui.theme.CinemaSecondary
import com.example.ui.theme.CinemaTextGray
import com.example.ui.theme.CinemaTextWhite
import kotlinx.coroutines.CoroutineScope

internal class CommentPageItemContent(
    private val items: List<Int>,
    private val viewModel: RezkaViewModel,
    private val coroutineScope: CoroutineScope,
    private val lazyListState: LazyListState,
    private val commentsSectionIndex: State<Int>,
    private val commentsStateDelegate: State<MovieCommentsState>,
) {
    /** Reads through State on each access, so the chips follow the current page and loading state. */
    private val commentsState by commentsStateDelegate

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            // The page must be at a valid index of items, or this throws.
            val page = items[index]
            // isActive sets the chip's background, border, text colour and weight, and whether it
            // can be clicked.
            val isActive = page == commentsState.currentPage

            Box(
                modifier = Modifier
                    .padding(horizontal = 3.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (isActive) CinemaPrimary else CinemaCard)
                    .border(
                        1.dp,
                        if (isActive) CinemaPrimary else CinemaSecondary.copy(alpha = 0.3f),
                        RoundedCornerShape(8.dp)
                    )
                    .clickable(
                        enabled = !isActive && !commentsState.isLoading,
                        onClick = remember(viewModel, page, coroutineScope, lazyListState, commentsSectionIndex) {
                            // remember keeps the same handler across recompositions until one of
                            // the five keys changes, so no new action is built on each pass.
                            OpenCommentPageAction(viewModel, page, coroutineScope, lazyListState, commentsSectionIndex)
                        }
                    )
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                // Page 3, for example, is bold white when it is the current page and medium gray
                // otherwise.
                Text(
                    page.toString(),
                    color = if (isActive) CinemaTextWhite else CinemaTextGray,
                    fontSize = 12.sp,
                    fontWeight = if (isActive) FontWeight.Bold else FontWeight.Medium
                )
            }
        }
}
