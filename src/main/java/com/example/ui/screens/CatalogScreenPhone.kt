/*
 * Lays out the phone catalogue as one column: a search row, history suggestions, a type row with a
 * collections chip, optional filter rows and a grid area. Filter values, lists and loading states
 * come from RezkaViewModel flows collected as Compose state, and taps call back into the view
 * model. Each filtersChanged emission scrolls the catalogue grid after a frame. The grid area
 * shows either collections or the catalogue, and each branches on its Success, Error or Loading
 * state. CatalogGrid requests the next page when rememberNearEnd reports that the end is close.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.example.data.CollectionsState
import com.example.data.RezkaItem
import com.example.data.RezkaType
import com.example.data.SectionType
import com.example.ui.CatalogState
import com.example.ui.RezkaViewModel
import com.example.ui.theme.CinemaPrimary
import com.example.ui.theme.CinemaTextGray
import com.example.ui.tv.rememberCardGrid
import com.example.ui.util.rememberNearEnd
import com.example.ui.util.rememberSavedLazyGridState
import kotlinx.coroutines.launch

/**
 * The phone catalogue: search with history suggestions, type / section / collections / genre /
 * year / country filters, and the card grid that loads the next page near its end.
 */
@Composable
fun CatalogScreen(
    viewModel: RezkaViewModel,
    onNavigateToDetail: (RezkaItem) -> Unit,
    onNavigateToThematic: (String, String) -> Unit,
    onNavigateToSettings: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Holds the shared icon and button content lambdas used below, read through one local name.
    val singletons = CatalogScreenSlots
    // The field text starts from the committed query. Typing changes only this value until a
    // search commits it, so typed text and the committed query can differ; the suggestions row
    // relies on that.
    val searchInput = rememberSaveable { mutableStateOf(viewModel.searchQuery) }
    // Saved, so the collections view survives recreation.
    var showCollections by rememberSaveable { mutableStateOf(false) }
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // The history value itself is not used below; collecting it makes each history change
    // recompose the suggestions.
    val history by viewModel.searchHistory.collectAsState()
    val type by viewModel.currentType.collectAsState()
    val section by viewModel.currentSection.collectAsState()
    val genre by viewModel.currentGenre.collectAsState()
    val year by viewModel.currentYear.collectAsState()
    val country by viewModel.currentCountry.collectAsState()
    val genres by viewModel.genresList.collectAsState()
    val years by viewModel.yearsList.collectAsState()
    val countries by viewModel.countriesList.collectAsState()
    // Saved under its own key through the view model, while the collections grid uses another key,
    // so each grid keeps its own scroll position.
    val gridState = rememberSavedLazyGridState("catalog", viewModel)
    val isFiltersExpanded = rememberSaveable { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    // The search row for the D-pad: field, voice button, filter button.
    val searchBarFocusRequester = remember { FocusRequester() }
    // The voice and filter requesters let the D-pad handlers move focus between the three controls
    // of the search row.
    val voiceButtonFocusRequester = remember { FocusRequester() }
    val filterButtonFocusRequester = remember { FocusRequester() }
    // Written by onFocusChanged on the field and read by SearchKeyHandler.
    val isSearchFocused = remember { mutableStateOf(false) }
    // A voice result both fills the field and commits it, so the field and the committed query
    // agree afterwards.
    val voiceSearch = rememberVoiceSearch { searchInput.value = it; viewModel.commitSearchQuery(it) }
    // A frame first, so the grid holds the new list: given a list, it keeps the previous first card in view.
    LaunchedEffect(gridState) { viewModel.filtersChanged.collect { withFrameNanos {}; ScrollToTopCollector(gridState).emit(it) } }
    // Runs each time showCollections turns true, so reopening collections reloads them; turning it
    // false does nothing.
    LaunchedEffect(showCollections) { if (showCollections) viewModel.loadCollections() }

    Column(modifier.fillMaxSize().padding(horizontal = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The IME Search action commits the typed text and hides the keyboard. The clear icon
            // empties the field and commits the empty query at once.
            OutlinedTextField(
                value = searchInput.value,
                onValueChange = { searchInput.value = it },
                placeholder = singletons.searchPlaceholderText,
                leadingIcon = singletons.searchIcon,
                trailingIcon = {
                    if (searchInput.value.isNotEmpty()) IconButton(onClick = { searchInput.value = ""; viewModel.commitSearchQuery("") }) { singletons.clearIcon() }
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { viewModel.commitSearchQuery(searchInput.value); keyboardController?.hide() }),
                modifier = Modifier.weight(1f).focusRequester(searchBarFocusRequester).onFocusChanged { isSearchFocused.value = it.isFocused }
                    .onKeyEvent(SearchKeyHandler(viewModel, keyboardController, focusManager, voiceButtonFocusRequester, searchInput, isSearchFocused))
            )
            // Its D-pad handler gets the requesters of both neighbours: the field on the left and
            // the filter button on the right.
            IconButton(
                onClick = voiceSearch,
                modifier = Modifier.focusRequester(voiceButtonFocusRequester).onKeyEvent(VoiceButtonDpadHandler(searchBarFocusRequester, filterButtonFocusRequester))
            ) { Icon(Icons.Default.Mic, "Голосовой поиск", tint = CinemaTextGray) }
            // The keyboard is hidden first, then the panel is toggled in a coroutine of the
            // screen's scope, which is cancelled if the screen leaves composition.
            IconButton(
                onClick = { keyboardController?.hide(); coroutineScope.launch { toggleFiltersAfterDelay(isFiltersExpanded) } },
                modifier = Modifier.focusRequester(filterButtonFocusRequester).onKeyEvent(VoiceButtonLeftHandler(voiceButtonFocusRequester))
            ) {
                // The tint shows whether the filter panel is open.
                Icon(Icons.Default.FilterList, "Фильтры", tint = if (isFiltersExpanded.value) CinemaPrimary else CinemaTextGray)
            }
        }
        // Read through history, so a change to it recomposes the suggestions.
        val suggestions = history.let { viewModel.searchSuggestions(searchInput.value) }.filter { it != viewModel.searchQuery }
        // The row appears only while the typed text differs from the committed query, so it
        // disappears once a search is committed. The committed query itself is never offered.
        if (suggestions.isNotEmpty() && searchInput.value != viewModel.searchQuery) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A chip tap fills the field and commits that query; its small icon removes the
                // entry from history without searching.
                items(suggestions) { query ->
                    FilterChip(
                        selected = false,
                        onClick = { searchInput.value = query; viewModel.commitSearchQuery(query) },
                        label = { Text(query) },
                        trailingIcon = {
                            IconButton(onClick = { viewModel.removeSearchHistoryEntry(query) }, modifier = Modifier.size(20.dp), content = singletons.removeFromHistoryIcon)
                        }
                    )
                }
            }
        }
        // The list ends with null, which is the collections chip. The null chip is selected while
        // collections are shown. A type chip is selected only outside that view and when it
        // matches the current type, so at most one chip is lit.
        ChipRow(RezkaType.entries + listOf(null), { it?.title ?: "Подборки" }, { if (it == null) showCollections else !showCollections && it == type }) {
            // Tapping a type leaves the collections view and sets the type. Tapping the null chip
            // only switches the view and leaves the type unchanged.
            showCollections = it == null
            if (it != null) viewModel.setType(it)
        }
        // Filter rows appear only in the catalogue view with the panel expanded.
        if (!showCollections && isFiltersExpanded.value) {
            ChipRow(SectionType.entries, { it.title }, { it == section }) { viewModel.setSection(it) }
            // The leading pair with an empty key stands for all genres: it is selected when genre
            // is empty, and tapping it passes the empty string to setGenre. Each row is hidden
            // while its list is empty.
            if (genres.isNotEmpty()) ChipRow(listOf("" to "Все жанры") + genres, { it.second }, { it.first == genre }) { viewModel.setGenre(it.first) }
            // The same empty-string option is used for years and, in the next line, for countries;
            // ifEmpty gives it its label.
            if (years.isNotEmpty()) ChipRow(listOf("") + years, { it.ifEmpty { "Все годы" } }, { it == year }) { viewModel.setYear(it) }
            if (countries.isNotEmpty()) ChipRow(listOf("") + countries, { it.ifEmpty { "Все страны" } }, { it == country }) { viewModel.setCountry(it) }
        }
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Both grids take their column count and spacing from this one resolved grid.
            val grid = rememberCardGrid(viewModel)
            if (showCollections) {
                // Collected only while collections are shown, because the state is read inside
                // this branch.
                val state by viewModel.collectionsState.collectAsState()
                when (val s = state) {
                    is CollectionsState.Success -> LazyVerticalGrid(GridCells.Fixed(grid.columns), state = rememberSavedLazyGridState("collections", viewModel), horizontalArrangement = Arrangement.spacedBy(grid.horizontalSpacing), verticalArrangement = Arrangement.spacedBy(grid.verticalSpacing)) {
                        val content = CatalogGridCollectionItemContent(s.items, viewModel, keyboardController, focusManager, onNavigateToThematic, searchInput)
                        // Cells are keyed by URL, so each collection keeps its cell state when the
                        // list changes; duplicate URLs would break the lazy grid's unique-key
                        // rule.
                        items(s.items.size, key = { s.items[it].url }) { content(this, it) }
                    }
                    is CollectionsState.Error -> ErrorState(s.message) { viewModel.loadCollections() }
                    CollectionsState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                }
            } else {
                val state by viewModel.catalogState.collectAsState()
                when (val s = state) {
                    is CatalogState.Success -> CatalogGrid(s.items, viewModel, grid, gridState, onNavigateToDetail, searchInput)
                    is CatalogState.Error -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Retry reloads the catalogue. The buttons below offer the other ways out
                        // described above.
                        ErrorState(s.message) { viewModel.loadCatalog() }
                        // The downloads, the mirror audit, or the settings where a mirror is set by hand.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The offline load runs in the screen's coroutine scope, so it stops
                            // if the screen leaves composition.
                            OutlinedButton(onClick = { coroutineScope.launch { viewModel.loadOfflineCatalog() } }, content = singletons.offlineButtonContent)
                            OutlinedButton(onClick = { viewModel.startMirrorAudit(isFirstLaunch = false) }, content = singletons.checkNetworkButtonContent)
                            OutlinedButton(onClick = onNavigateToSettings, content = singletons.settingsOutlinedButtonContent)
                        }
                        // Shown under the buttons so the result of an audit started here appears
                        // in place.
                        MirrorAuditStatus(viewModel)
                    }
                    CatalogState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                }
            }
        }
    }
}

/**
 * Shows one catalogue list as a fixed-column grid. It requests the next page near the end and adds
 * a full-width loading row while more pages may come.
 */
@Composable
private fun CatalogGrid(
    items: List<RezkaItem>,
    viewModel: RezkaViewModel,
    grid: com.example.ui.tv.ResolvedCardGrid,
    gridState: LazyGridState,
    onNavigateToDetail: (RezkaItem) -> Unit,
    searchInput: androidx.compose.runtime.MutableState<String>
) {
    val isEndReached by viewModel.isEndReached.collectAsState()
    // Maps grid index to focus requester and is remembered across recompositions. It is handed to
    // the cell content together with the grid state and scope.
    val itemFocusRequesters = remember { mutableMapOf<Int, FocusRequester>() }
    // The badge mode and loading id are passed as State objects rather than values. Column count
    // and card height come from the resolved grid.
    val content = CatalogGridRezkaItemContent(
        items, items, rememberCoroutineScope(), gridState, itemFocusRequesters, grid, viewModel,
        LocalSoftwareKeyboardController.current, LocalFocusManager.current, onNavigateToDetail, grid.columns, grid.cardHeight,
        viewModel.seriesBadgeMode.collectAsState(), viewModel.loadingMovieId.collectAsState(), searchInput
    )
    // Becomes true when the scroll position nears the end of the list, based on item count and
    // columns.
    val nearEnd by rememberNearEnd(gridState, items.size, grid.columns)
    // Only for the list the view model still shows: its end flag can arrive before a new list does.
    LaunchedEffect(nearEnd, isEndReached, items.size) {
        // The === check compares list identity, so a new list with equal content still counts as a
        // different list and is skipped until the view model shows it.
        if (nearEnd && !isEndReached && items === (viewModel.catalogState.value as? CatalogState.Success)?.items) viewModel.loadNextPage()
    }
    // The effect above is already registered, but an empty list shows only the message. The grid
    // and its loading row are not built.
    if (items.isEmpty()) {
        Text("Ничего не найдено", color = CinemaTextGray, modifier = Modifier.padding(16.dp))
        return
    }
    LazyVerticalGrid(
        GridCells.Fixed(grid.columns), state = gridState, contentPadding = PaddingValues(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(grid.horizontalSpacing), verticalArrangement = Arrangement.spacedBy(grid.verticalSpacing)
    ) {
        // Keys are item ids, so focus and scroll stay with a title as pages append; ids must be
        // unique within the list.
        items(items.size, key = { items[it].id }) { content(this, it) }
        // maxLineSpan makes the loading row span every column. It disappears once the view model
        // reports the end.
        if (!isEndReached) item(span = { GridItemSpan(maxLineSpan) }) { CatalogScreenSlots.loadingItem(this) }
    }
}

/** A row of chips; [firstChipModifier] goes to the first (on a TV, its LEFT key handler). */
@Composable
internal fun <T> ChipRow(values: List<T>, label: (T) -> String, selected: (T) -> Boolean, firstChipModifier: Modifier = Modifier, onClick: (T) -> Unit) {
    // Long lists scroll sideways, and only the chip at index 0 receives firstChipModifier.
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        itemsIndexed(values) { i, v ->
            FilterChip(selected = selected(v), onClick = { onClick(v) }, label = { Text(label(v)) }, modifier = if (i == 0) firstChipModifier else Modifier)
        }
    }
}

/** An error message with a retry button. */
@Composable
internal fun ErrorState(message: String, onRetry: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = CinemaTextGray)
        // Retry calls onRetry directly and does not clear the message; the caller's state decides
        // what is shown next.
        Button(onClick = onRetry, content = CatalogScreenSlots.retryButtonContent)
    }
}
