/*
 * Renders one comment as a focusable card in a lazy list for D-pad use. The invoke operator reads
 * the comment at index i from items and checks whether i is the last index of displayComments.
 * That flag and the trailer button's focus requester go to both the focus properties and the key
 * handler. Focus styling and scrolling come from tvFocusableItem, which is given rightScrollState.
 */
package com.example.ui.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.example.data.CommentItem
import com.example.ui.theme.CinemaDark
import com.example.ui.theme.CinemaPrimary

internal class CommentCardItem(
    private val items: List<CommentItem>,
    private val displayComments: List<CommentItem>,
    private val rightScrollState: LazyListState,
    private val trailerButtonFocusRequester: FocusRequester
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // items[i] throws IndexOutOfBoundsException when i is outside items.
        val comment = items[i]
        // Checked against displayComments, not items, so both lists must index the same comments;
        // if items is longer, no index past displayComments' end is flagged.
        val isLast = i == displayComments.lastIndex
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .focusProperties(remember(isLast) {
                    CommentCardFocusProperties(trailerButtonFocusRequester, isLast)
                })
                .onKeyEvent(remember(isLast) {
                    CommentCardKeyHandler(trailerButtonFocusRequester, isLast)
                })
                .tvFocusableItem(
                    onClick = remember { CommentCardNoopClick },
                    scaleFactor = 1.01f,
                    focusedBorderColor = CinemaPrimary.copy(alpha = 0.5f),
                    shape = RoundedCornerShape(12.dp),
                    lazyListState = rightScrollState
                )
                .testTag("tv_comment_card_$i"),
            shape = RoundedCornerShape(12.dp),
            color = CinemaDark,
        ) {
            CommentCardContent(comment = comment)
        }
    }
}
