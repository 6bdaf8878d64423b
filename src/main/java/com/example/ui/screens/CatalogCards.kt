/*
 * Builds the catalogue's two grid cards, one for a title and one for a collection, each a
 * focusable Column whose border colour follows focus on a single MutableInteractionSource. Each
 * card remembers a key handler built from its index, column count and item total, and routes key
 * events to it through onKeyEvent. The title card first checks its row-end right override. Clicks
 * go through hapticClickable, or through combinedClickable when a title card has a long-press
 * action. getFocusRequesterForIndex returns the requester stored for an index, or makes a new one
 * and stores it when the map is mutable.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.CollectionItem
import com.example.data.RezkaItem
import com.example.data.RezkaType
import com.example.ui.haptics.hapticClickable
import com.example.ui.theme.CinemaBorder
import com.example.ui.theme.CinemaCard
import com.example.ui.theme.CinemaPrimary
import com.example.ui.theme.CinemaSecondary
import com.example.ui.theme.CinemaTextGray
import com.example.ui.theme.CinemaTextWhite
import com.example.ui.util.SeriesBadgeMode

/** The focus requester of grid cell [index], made on first use. */
fun getFocusRequesterForIndex(itemFocusRequesters: Map<Int, FocusRequester?>, index: Int): FocusRequester =
    itemFocusRequesters[index]
        ?: FocusRequester().also { (itemFocusRequesters as? MutableMap<Int, FocusRequester?>)?.put(index, it) }

/**
 * A title's card: poster area (its type's colour, rating and series badge), title and info line.
 * Focus draws the border; D-pad keys move through the grid, and the overrides take the left edge
 * and the right end of a row. [onLongClick], when given, answers a long press.
 */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
fun RezkaItemCard(
    item: RezkaItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    columns: Int,
    cardHeight: Dp = 260.dp,
    estimatedCardWidth: Dp = 120.dp,
    seriesBadgeMode: SeriesBadgeMode = SeriesBadgeMode.LATEST_EPISODE,
    index: Int,
    totalItems: Int,
    isLoading: Boolean,
    focusRequester: FocusRequester?,
    onNavigate: (Int) -> Unit,
    onMoveRightOverride: (() -> Unit)? = null,
    onMoveLeftOverride: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null
) {
    // This one source feeds the focus flag, the click ripple and focusable, so all three see the
    // same focus and press events.
    val interaction = remember { MutableInteractionSource() }
    // Reading focused recomposes the card when focus enters or leaves, which swaps the border
    // colour below.
    val focused by interaction.collectIsFocusedAsState()
    // Guards the % operations below against zero or negative columns: columns = 0 becomes 1, so
    // every card counts as both a row start and a row end.
    val safeCols = columns.coerceAtLeast(1)
    // The keys list what the handler captures, so a new onNavigate or left override builds a new
    // handler; otherwise recomposition reuses the same one. The right override is not captured
    // here because it is read directly in onKeyEvent.
    val keyHandler = remember(index, safeCols, totalItems, onNavigate, onMoveLeftOverride) {
        // The sixth argument marks the left edge: with 4 columns, index 8 gives 8 % 4 == 0, which
        // is true. The fifth argument is null here, while CollectionCard passes its up action in
        // that place.
        RezkaItemCardKeyHandler(index, safeCols, onNavigate, totalItems, null, index % safeCols == 0, onMoveLeftOverride)
    }
    // Last column or last item: with 4 columns and 10 items, indexes 3 and 7 end full rows, and
    // index 9 ends the short last row.
    val isRowEnd = (index + 1) % safeCols == 0 || index == totalItems - 1
    // The focusRequester is attached only when one is given; without it, the card is reached only
    // by ordinary focus movement.
    Column(
        modifier
            .height(cardHeight)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onKeyEvent { event ->
                if (onMoveRightOverride != null && isRowEnd && event.type == KeyEventType.KeyDown &&
                    event.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT
                ) {
                    // Returning true consumes the key so keyHandler never sees it. Only KeyDown
                    // matches, so the following KeyUp still goes to keyHandler.
                    onMoveRightOverride(); true
                } else keyHandler(event)
            }
            .border(2.dp, if (focused) CinemaPrimary else CinemaBorder, RoundedCornerShape(8.dp))
            .background(CinemaCard, RoundedCornerShape(8.dp))
            .then(
                if (onLongClick == null) Modifier.hapticClickable(interactionSource = interaction, onClick = onClick)
                else Modifier.combinedClickable(interactionSource = interaction, indication = ripple(), onLongClick = onLongClick, onClick = onClick)
            )
            .focusable(interactionSource = interaction)
    ) {
        // The poster is 1.5 times the estimated width, so 120.dp gives 180.dp. That leaves 80.dp
        // of the default 260.dp card for the two text lines.
        Box(Modifier.fillMaxWidth().height(estimatedCardWidth * 1.5f).background(posterColor(item.type), RoundedCornerShape(8.dp))) {
            // A blank rating draws no badge at all.
            if (item.rating.isNotBlank()) {
                Text(item.rating, color = CinemaTextWhite, fontSize = 11.sp, modifier = Modifier.align(Alignment.TopStart).background(CinemaPrimary).padding(horizontal = 4.dp))
            }
            // Every non-movie type gets a badge with its type title unless the mode is OFF; the
            // other modes are not told apart here.
            if (item.type != RezkaType.MOVIE && seriesBadgeMode != SeriesBadgeMode.OFF) {
                Text(item.type.title, color = CinemaTextWhite, fontSize = 10.sp, modifier = Modifier.align(Alignment.BottomStart).background(CinemaSecondary).padding(horizontal = 4.dp))
            }
            // The spinner covers the poster while loading, but the card stays clickable and
            // focusable.
            if (isLoading) CircularProgressIndicator(Modifier.align(Alignment.Center), color = CinemaPrimary)
        }
        // The title keeps to one line and ends with an ellipsis, so every card in a row has the
        // same layout.
        Text(item.title, color = CinemaTextWhite, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 4.dp))
        Text(item.subtitle, color = CinemaTextGray, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 4.dp))
    }
}

/** Plain poster placeholders, one colour a type. */
private fun posterColor(type: RezkaType) = when (type) {
    // The when has no else branch, so adding a RezkaType entry will not compile until it gets a
    // colour here.
    RezkaType.MOVIE -> androidx.compose.ui.graphics.Color(0xFF3A2A4A)
    RezkaType.SERIES -> androidx.compose.ui.graphics.Color(0xFF2A3A4A)
    RezkaType.CARTOON -> androidx.compose.ui.graphics.Color(0xFF2A4A3A)
    RezkaType.ANIME -> androidx.compose.ui.graphics.Color(0xFF4A3A2A)
}

/**
 * A collection's card: its title and how many titles it holds. In a D-pad grid (the TV one) it
 * takes its place and neighbours: [index] of [totalCount] in [columns] columns.
 */
@Composable
fun CollectionCard(
    item: CollectionItem,
    onAction: () -> Unit,
    index: Int = 0,
    totalCount: Int = 1,
    columns: Int = 1,
    onNavigateToIndex: ((Int) -> Unit)? = null,
    onUpPressed: (() -> Unit)? = null,
    onLeftPressed: (() -> Unit)? = null,
    focusRequester: FocusRequester? = null
) {
    // As in the title card, one source drives the focus border, the click and focusable.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // Keeps the % below from dividing by zero when columns is 0 or negative.
    val safeCols = columns.coerceAtLeast(1)
    val keyHandler = remember(index, safeCols, totalCount, onNavigateToIndex, onUpPressed, onLeftPressed) {
        // Unlike the title card, the fifth argument carries onUpPressed, and the left-edge flag
        // pairs with onLeftPressed. With the defaults (index 0, one column), the card is at the
        // left edge.
        CollectionCardKeyHandler(index, safeCols, onNavigateToIndex, totalCount, onUpPressed, index % safeCols == 0, onLeftPressed)
    }
    // The padding comes last, so it insets only the text, while the border, background and click
    // area cover the whole 96.dp card.
    Column(
        Modifier.fillMaxWidth().height(96.dp)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onKeyEvent(keyHandler)
            .border(2.dp, if (focused) CinemaPrimary else CinemaCard, RoundedCornerShape(8.dp))
            .background(CinemaCard, RoundedCornerShape(8.dp))
            .hapticClickable(interactionSource = interaction, onClick = onAction)
            .focusable(interactionSource = interaction)
            .padding(8.dp)
    ) {
        // The title may wrap to two lines, and the count is shown as given beneath it.
        Text(item.title, color = CinemaTextWhite, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(item.count, color = CinemaTextGray, fontSize = 12.sp)
    }
}
