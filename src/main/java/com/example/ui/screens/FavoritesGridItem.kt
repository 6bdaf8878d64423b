/*
 * Renders one cell of the favourites grid by turning the stored FavoriteEntity at a given index
 * into a RezkaItem, showing it as a card and placing a full-width remove button beneath it. The
 * constructor captures grid-wide state once: the favourites list, scroll state, focus requesters,
 * layout sizes and the view model. The grid then calls invoke for each cell from a lazy grid item
 * scope. A tap on the card hands the item to onNavigateToDetail, while a long press on the card
 * and a press on the button both send the same entity to viewModel.removeFavorite.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.FavoriteEntity
import com.example.data.RezkaItem
import com.example.data.RezkaService
import com.example.data.RezkaType
import com.example.ui.RezkaViewModel
import com.example.ui.haptics.HapticEngine
import com.example.ui.theme.CinemaDark
import com.example.ui.theme.CinemaPrimary
import com.example.ui.tv.ResolvedCardGrid
import com.example.ui.tv.tvFocusableItem
import com.example.ui.util.SeriesBadgeMode

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the values that are the same for every cell, so one instance can be invoked for every
 * index. The State parameters are read inside invoke, so the cell recomposes when the favourites,
 * the badge mode or the loading id changes.
 */
class FavoritesGridItem(
    private val items: List<FavoriteEntity>,
    private val favorites: State<List<FavoriteEntity>>,
    private val coroutineScope: CoroutineScope,
    private val gridState: LazyGridState,
    private val itemFocusRequesters: Map<Int, FocusRequester>,
    private val resolvedGrid: ResolvedCardGrid,
    private val onNavigateToDetail: (RezkaItem) -> Unit,
    private val columnsCount: Int,
    private val itemCardHeight: Dp,
    private val spacerHeight: Dp,
    private val isDense: Boolean,
    private val buttonHeight: Dp,
    private val viewModel: com.example.ui.RezkaViewModel,
    private val seriesBadgeMode: State<SeriesBadgeMode>,
    private val loadingMovieId: State<String?>
) {
    @Composable
    operator fun invoke(
        scope: androidx.compose.foundation.lazy.grid.LazyGridItemScope,
        index: Int
    ) {
        // The index must lie within items, or the list lookup throws.
        val entity = items[index]
        // The stored type string must exactly match a RezkaType constant name, because enum
        // valueOf throws IllegalArgumentException for any other value.
        val type = RezkaType.valueOf(entity.type)
        // The saved URL is passed through adjustUrlToCurrentMirror together with the type and id,
        // so the card and any navigation use that result rather than entity.url itself.
        val item = RezkaItem(
            id = entity.id,
            title = entity.title,
            subtitle = entity.subtitle,
            imageUrl = entity.imageUrl,
            rating = entity.rating,
            url = RezkaService.adjustUrlToCurrentMirror(entity.url, type, entity.id),
            type = type
        )

        // Rebuilt when the favourites change, so moves are clamped to the list as it stands.
        val navigateToItem = remember(favorites.value, coroutineScope, gridState, itemFocusRequesters) {
            NavigateToItemAction(favorites.value, coroutineScope, gridState, itemFocusRequesters)
        }
        Column(
            modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The card's onClick is keyed on the callback and the item, so a new lambda is made
            // when either differs by equality. totalItems is taken from the live favourites state,
            // while index and entity come from items. A card is marked loading only when its id
            // equals loadingMovieId, so a null id marks no card.
            RezkaItemCard(
                item = item,
                onClick = remember(onNavigateToDetail, item) { { onNavigateToDetail(item) } },
                modifier = Modifier.fillMaxWidth(),
                columns = columnsCount,
                cardHeight = itemCardHeight,
                estimatedCardWidth = resolvedGrid.estimatedCardWidth,
                seriesBadgeMode = seriesBadgeMode.value,
                index = index,
                totalItems = favorites.value.size,
                isLoading = item.id == loadingMovieId.value,
                focusRequester = getFocusRequesterForIndex(itemFocusRequesters, index),
                onNavigate = navigateToItem,
                onLongClick = remember(viewModel, entity) { { viewModel.removeFavorite(entity) } }
            )

            Spacer(modifier = Modifier.height(spacerHeight))

            // "Remove from favorites" button below the card
            val hapticEngine = HapticEngine.get()
            // Dense layouts use a 6 dp corner instead of 8 dp. The focus modifier below repeats
            // the same choice, so the two must change together to keep the focus shape matching
            // the surface.
            val buttonShape = RoundedCornerShape(if (isDense) 6.dp else 8.dp)
            val buttonBorder = BorderStroke(1.dp, CinemaPrimary.copy(alpha = 0.8f))

            // The focusable click and the Surface click both remove this entity. The test tag
            // contains the entity id, so each cell's button can be found on its own.
            val removeFavModifier =
                Modifier.fillMaxWidth().height(buttonHeight)
                    .tvFocusableItem(
                        onClick = remember(hapticEngine, viewModel, entity) { { viewModel.removeFavorite(entity) } },
                        scaleFactor = 1.0f,
                        focusedBorderColor = CinemaPrimary,
                        shape = RoundedCornerShape(if (isDense) 6.dp else 8.dp)
                    )
                    .testTag("remove_favorite_${entity.id}")

            // Clicks are remembered per entity, so a cell that now shows a different favourite
            // gets a lambda that removes that favourite.
            Surface(
                onClick = remember(hapticEngine, viewModel, entity) { { viewModel.removeFavorite(entity) } },
                shape = buttonShape,
                color = CinemaDark,
                border = buttonBorder,
                modifier = removeFavModifier
            ) {
                Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                    Row(
                        modifier = Modifier.padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        // contentDescription is null because the text beside the icon already
                        // names the action.
                        Icon(
                            imageVector = Icons.Rounded.Delete,
                            contentDescription = null,
                            tint = CinemaPrimary,
                            modifier = Modifier.size(if (isDense) 14.dp else 16.dp)
                        )
                        Spacer(modifier = Modifier.width(if (isDense) 4.dp else 6.dp))
                        // The label comes from getLocalizedStrings. It drops from 11 sp to 9 sp in
                        // dense mode and is limited to one line, so it stays inside buttonHeight.
                        Text(
                            text = getLocalizedStrings().removeFromFavorites,
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontWeight = FontWeight.Bold,
                                fontSize = if (isDense) 9.sp else 11.sp
                            ),
                            color = CinemaPrimary,
                            textAlign = TextAlign.Center,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}
