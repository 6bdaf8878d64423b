/*
 * Shows a list fetched from a URL as a card grid under a back bar, and adds further pages as the
 * user scrolls. The URL is first passed through RezkaService.adjustUrlToCurrentMirror.
 * loadCustomCatalog then fills the shared loadedItems list and sets the state holder. The state's
 * type picks between a spinner, an error with retry, an empty message and the grid. In the grid
 * branch, a paging effect appends later pages to the same loadedItems. The back, title and
 * per-card focus requesters are created here and handed to the card content, so D-pad focus can
 * move between the bar and the grid.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.RezkaItem
import com.example.data.RezkaService
import com.example.ui.RezkaViewModel
import com.example.ui.theme.CinemaTextGray
import com.example.ui.theme.CinemaTextWhite
import com.example.ui.tv.rememberCardGrid
import com.example.ui.util.rememberNearEnd
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.android.awaitFrame

/**
 * A thematic list or a collection opened from the catalogue: a back bar with the title, then the
 * grid of its titles, a page more near the end, with loading, empty and retry states.
 */
@Composable
fun ThematicScreen(
    title: String,
    url: String,
    viewModel: RezkaViewModel,
    onBack: () -> Unit,
    onNavigateToDetail: (RezkaItem) -> Unit,
    isCollection: Boolean = true,
    isTvMode: Boolean = false
) {
    // The grid draws this list, not s.items, because the paging effect appends to it; it is
    // remembered without a key, so it survives recompositions.
    val loadedItems = remember { mutableStateListOf<RezkaItem>() }
    // Null matches neither Success nor Error, so the else branch shows the centred spinner until
    // loadCustomCatalog sets a state.
    val state = remember { mutableStateOf<ThematicState?>(null) }
    // Recomputed only when url changes; the load effect and the paging counters are keyed on this
    // value, so a new URL restarts both.
    val effectiveUrl = remember(url) { RezkaService.adjustUrlToCurrentMirror(url) }
    val coroutineScope = rememberCoroutineScope()
    val backFocusRequester = remember { FocusRequester() }
    val sectionFocusRequester = remember { FocusRequester() }
    // Index-to-requester map shared with ThematicListItemContent and focusFirstItem.
    val itemFocusRequesters = remember { mutableMapOf<Int, FocusRequester>() }
    // Runs on entry and again whenever effectiveUrl changes; leaving the screen cancels it with
    // the composition.
    LaunchedEffect(effectiveUrl) { loadCustomCatalog(effectiveUrl, loadedItems, state) }
    // A frame after the list arrives, when its first card is laid out and can take focus.
    LaunchedEffect(state.value) { if (isTvMode && state.value is ThematicState.Success) { awaitFrame(); focusFirstItem(itemFocusRequesters) } }
    // The system back key takes the same onBack path as the bar's button.
    BackHandler(onBack = onBack)

    Column(Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
        // The title gets focusable() because a plain Text cannot take focus; this gives
        // sectionFocusRequester a target.
        BackBar(title, onBack, Modifier.focusRequester(backFocusRequester), Modifier.focusRequester(sectionFocusRequester).focusable())
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The grid's columns, card height and spacings used below all come from this value.
            val grid = rememberCardGrid(viewModel)
            when (val s = state.value) {
                is ThematicState.Success -> if (s.items.isEmpty()) {
                    Text("Ничего не найдено", color = CinemaTextGray, modifier = Modifier.padding(16.dp))
                } else {
                    val gridState = rememberLazyGridState()
                    // Further pages load near the end; a page shorter than 32 titles is the last.
                    var nextPage by remember(effectiveUrl) { mutableIntStateOf(2) }
                    // A short first page means there is nothing more to fetch: 20 titles sets this
                    // true and paging never runs; 32 leaves it false.
                    var isEndReached by remember(effectiveUrl) { mutableStateOf(s.items.size < 32) }
                    val nearEnd by rememberNearEnd(gridState, loadedItems.size, grid.columns)
                    // loadedItems.size is a key, so each appended page restarts the effect; if the
                    // user is still near the end, the next page is fetched, and pages chain this
                    // way.
                    LaunchedEffect(nearEnd, isEndReached, loadedItems.size) {
                        if (nearEnd && !isEndReached) {
                            // CancellationException is rethrown so a key change or leaving the
                            // screen still cancels the coroutine. Any other failure ends this
                            // attempt without advancing nextPage, so the next restart asks for the
                            // same page again.
                            val more = try { RezkaService.getCustomCatalog(effectiveUrl, nextPage) } catch (e: Exception) { if (e is CancellationException) throw e; return@LaunchedEffect }
                            // Titles already present are dropped by id, because the grid uses id
                            // as its item key and lazy layouts reject duplicate keys.
                            loadedItems.addAll(more.filter { new -> loadedItems.none { it.id == new.id } })
                            // A page of 32 keeps paging on; a page of 10 stops it.
                            isEndReached = more.size < 32
                            // Advanced only after a successful fetch.
                            nextPage++
                        }
                    }
                    // The badge-mode and loading-id flows are collected here, and the resulting
                    // State objects are passed into the per-card content.
                    val content = ThematicListItemContent(
                        loadedItems, loadedItems, coroutineScope, gridState, itemFocusRequesters, grid, isTvMode,
                        onNavigateToDetail, grid.columns, grid.cardHeight, isCollection,
                        viewModel.seriesBadgeMode.collectAsState(), viewModel.loadingMovieId.collectAsState(),
                        sectionFocusRequester, backFocusRequester
                    )
                    // Column count is fixed by grid.columns, not by the item width.
                    LazyVerticalGrid(
                        GridCells.Fixed(grid.columns), state = gridState,
                        horizontalArrangement = Arrangement.spacedBy(grid.horizontalSpacing),
                        verticalArrangement = Arrangement.spacedBy(grid.verticalSpacing)
                    ) {
                        // Keying by id keeps each card's identity, and so its focus and scroll
                        // position, stable when pages are appended.
                        items(loadedItems.size, key = { loadedItems[it].id }) { content.invoke(this, it) }
                    }
                }
                is ThematicState.Error -> ErrorState(s.message) { coroutineScope.launch { loadCustomCatalog(effectiveUrl, loadedItems, state) } }
                else -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            }
        }
    }
}

/** A screen's top bar: back button and title; the modifiers carry their focus. */
@Composable
internal fun BackBar(title: String, onBack: () -> Unit, backModifier: Modifier = Modifier, titleModifier: Modifier = Modifier) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Callers attach focus handling through backModifier. ThematicScreen passes a focus
        // requester here, while TvDetailContent uses the default.
        IconButton(onClick = onBack, modifier = backModifier) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = CinemaTextWhite)
        }
        // With the default titleModifier, the title cannot take focus.
        Text(title, color = CinemaTextWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = titleModifier)
    }
}
