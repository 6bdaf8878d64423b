/*
 * Shows the favorites screen: a fixed header, then either an empty-state message or a lazy grid of
 * saved titles collected from the view model's favorites flow. Card and spacing sizes come from
 * CardGridEngine, applied to the space that BoxWithConstraints measures below the header. Each
 * cell's content is drawn by FavoritesGridItem inside a box that wires D-pad focus to its grid
 * neighbours. Focus requesters are cached per index in a remembered map, so one cell can point at
 * the requester of a cell that is not yet composed. Focusing a cell animates the grid so that cell
 * scrolls into view.
 */
package com.example.ui.screens

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.RezkaItem
import com.example.data.RezkaService
import com.example.ui.RezkaViewModel
import com.example.ui.haptics.bounceOverscroll
import com.example.ui.theme.CinemaBlack
import com.example.ui.theme.CinemaMuted
import com.example.ui.theme.CinemaPrimary
import com.example.ui.theme.CinemaTextGray
import com.example.ui.theme.CinemaTextWhite
import com.example.ui.tv.CardGridEngine
import com.example.ui.tv.dpadScrollable
import com.example.ui.util.rememberSavedLazyGridState
import kotlinx.coroutines.launch

@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
@Composable
fun FavoritesScreen(
    viewModel: RezkaViewModel,
    onNavigateToDetail: (RezkaItem) -> Unit,
    modifier: Modifier = Modifier
) {
    // The State object is kept as well as the delegated value because it is passed whole to
    // FavoritesGridItem, which can then read the current list itself.
    val favoritesState = viewModel.favorites.collectAsState()
    val favorites by favoritesState
    val favoriteIds = favorites.map { it.id }
    // The effect restarts whenever the list of ids changes by content, so adding, removing or
    // reordering titles triggers a refresh. A change to other fields that leaves the ids equal
    // does not.
    LaunchedEffect(favoriteIds) { viewModel.refreshFavoritesInfo() }
    val cardGridMode by viewModel.cardGridMode.collectAsState()
    // This and loadingMovieId stay as State objects, not delegated values, and are handed to the
    // cell builder, which reads them there.
    val seriesBadgeMode = viewModel.seriesBadgeMode.collectAsState()
    val loadingMovieId = viewModel.loadingMovieId.collectAsState()
    // Parsed only when the mode string changes. The result can be null, which the fallback below
    // handles.
    val gridLayout = remember(cardGridMode) { RezkaService.parseCardGrid(cardGridMode) }
    val configuration = LocalConfiguration.current
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    // With no parsed layout, landscape fits one column per 150dp, clamped to 3..8: 960dp gives 6
    // and 400dp gives 2, raised to 3. Portrait falls back to 2.
    val currentColumnsCount = remember(gridLayout, configuration.orientation, configuration.screenWidthDp) {
        gridLayout?.columns ?: if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            (configuration.screenWidthDp / 150).coerceIn(3, 8)
        } else 2
    }

    // The full-screen column stacks the header above a weighted area that takes whatever height
    // remains.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(CinemaBlack),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "ИЗБРАННОЕ",
                color = CinemaPrimary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.5.sp
            )
            Text(
                text = "Сохраненные фильмы и сериалы",
                color = CinemaTextGray,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            )
        }

        // weight(1f) gives this box the height left after the header, so BoxWithConstraints below
        // measures only the grid's real space.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // With no favorites, a centred icon and two lines of hint text replace the grid.
            if (favorites.isEmpty()) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        imageVector = Icons.Default.BookmarkBorder,
                        contentDescription = null,
                        modifier = Modifier.size(72.dp),
                        tint = CinemaMuted
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = "В избранном пусто",
                        color = CinemaTextWhite,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "Добавляйте фильмы со страниц описания",
                        color = CinemaTextGray,
                        fontSize = 12.sp
                    )
                }
            } else {
                // Scroll position of the grid is kept in the view model under this key
                val gridState = rememberSavedLazyGridState(key = "favorites", viewModel = viewModel)
                BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                    val coroutineScope = rememberCoroutineScope()
                    // The map survives recomposition and is keyed by position, not by title id.
                    // After a removal, an index's requester belongs to whichever title now sits at
                    // that position.
                    val focusRequesters = remember { mutableMapOf<Int, FocusRequester>() }

                    // Получить или создать FocusRequester для индекса.
                    fun getFocusRequesterForIndex(index: Int): FocusRequester {
                        // getOrPut creates a requester the first time a neighbour asks for an
                        // index, even before that cell is composed, so both cells share one
                        // instance.
                        return focusRequesters.getOrPut(index) { FocusRequester() }
                    }

                    // Вычисляем реалистичные размеры карточки и отступов на основе САМОЙ СЕТКИ
                    val calculatedGrid = remember(cardGridMode, maxWidth, maxHeight, isLandscape) {
                        CardGridEngine.calculate(
                            cardGridMode = cardGridMode,
                            availableWidth = maxWidth - 32.dp,
                            availableHeight = maxHeight - 16.dp,
                            isLandscape = isLandscape
                        )
                    }

                    // The grid uses the engine's column count. The focus arithmetic below relies
                    // on the same value, so both agree on where rows break.
                    val columns = calculatedGrid.columns
                    // From 5 columns up the cards are dense: smaller remove button and corners.
                    val isHighDensity = columns >= 5

                    // The cell builder is created once per composition of this box, then invoked
                    // for each item with the item scope and index. It gets 26dp remove buttons in
                    // dense layouts and 32dp otherwise.
                    val cell = FavoritesGridItem(
                        favorites, favoritesState, coroutineScope, gridState, focusRequesters, calculatedGrid, onNavigateToDetail,
                        columns, calculatedGrid.cardHeight, 4.dp, isHighDensity,
                        if (isHighDensity) 26.dp else 32.dp, viewModel, seriesBadgeMode, loadingMovieId
                    )

                    // Fixed columns keep each row exactly columns wide, which the index-based
                    // focus mapping below depends on.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(columns),
                        state = gridState,
                        contentPadding = PaddingValues(
                            start = 16.dp,
                            top = 12.dp,
                            end = 16.dp,
                            bottom = if (isLandscape) 16.dp else 80.dp
                        ),
                        verticalArrangement = Arrangement.spacedBy(calculatedGrid.verticalSpacing),
                        horizontalArrangement = Arrangement.spacedBy(calculatedGrid.horizontalSpacing),
                        modifier = Modifier
                            .fillMaxSize()
                            .bounceOverscroll(Orientation.Vertical)
                            .dpadScrollable(gridState)
                            .testTag("favorites_grid")
                    ) {
                        // Keys by title id so item state follows the title when the list changes.
                        // Lazy grids require keys to be unique, so duplicate ids would fail here.
                        itemsIndexed(
                            items = favorites,
                            key = { _, fav -> fav.id }
                        ) { index, _ ->
                            val focusRequester = remember(index) {
                                // Keyed on index, so the cell keeps the same requester that its
                                // neighbours look up by the same index.
                                getFocusRequesterForIndex(index)
                            }
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .focusProperties {
                                        // Example with 3 columns and 8 favorites, index 4: up is 1
                                        // and down is 7. At index 5, down hits 8 >= 8 and is
                                        // cancelled. Cancel stops focus at the grid edge instead
                                        // of letting it leave the grid.
                                        up = if (index < columns) FocusRequester.Cancel else getFocusRequesterForIndex(index - columns)
                                        down = if (index + columns >= favorites.size) FocusRequester.Cancel else getFocusRequesterForIndex(index + columns)
                                        // In the same example, index 4 moves left to 3 and right
                                        // to 5. Index 3 cannot go left because 3 % 3 == 0, and
                                        // index 5 cannot go right because 5 % 3 == 2.
                                        left = if (index % columns == 0) FocusRequester.Cancel else getFocusRequesterForIndex(index - 1)
                                        right = if (index % columns == columns - 1) FocusRequester.Cancel else getFocusRequesterForIndex(index + 1)
                                    }
                                    .onFocusChanged { focusState ->
                                        if (focusState.isFocused) {
                                            // Runs in the remembered scope because focus callbacks
                                            // are not suspending. animateScrollToItem brings the
                                            // focused card to the start of the viewport.
                                            coroutineScope.launch { gridState.animateScrollToItem(index) }
                                        }
                                    }
                            ) {
                                // The card (opens the title; a long press removes it) and its remove button.
                                cell(this@itemsIndexed, index)
                            }
                        }
                    }
                }
            }
        }
    }
}
