/*
 * Shows a title's page from the view model's detail state: a back bar with a spinner or a retry on
 * error, and on success the phone or TV layout. The phone layout keeps the selected voice-over,
 * season and episode in states remembered per detail, shares them with DetailPlayback, and draws
 * the player overlay above a lazy list of info, people, voice-over and season rows, comments and
 * page chips. Page chips use commentsSectionIndex, the list position of the comments header, to
 * scroll back after a page loads. findMatchingEpisode tries id, then name, then the first run of
 * digits in the name, so "Серия 5" matches an episode named "5 серия".
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.CommentItem
import com.example.data.Episode
import com.example.data.RezkaDetail
import com.example.data.RezkaItem
import com.example.data.RezkaType
import com.example.ui.DetailState
import com.example.ui.MovieCommentsState
import com.example.ui.RezkaViewModel
import com.example.ui.theme.CinemaTextGray
import com.example.ui.theme.CinemaTextWhite
import kotlinx.coroutines.launch

/**
 * A title's page: its info and people, its voice-overs, seasons and episodes, and its comments by
 * page. [item] names the title while its page loads; on a TV the page is TvDetailContent.
 */
@Composable
fun DetailScreen(item: RezkaItem, viewModel: RezkaViewModel, onBack: () -> Unit, onNavigateToPerson: (String) -> Unit, isTvMode: Boolean = false) {
    val state by viewModel.detailState.collectAsState()
    // The player's own BackHandler is composed later, so it takes back presses while the player is
    // open.
    BackHandler(onBack = onBack)
    when (val s = state) {
        is DetailState.Success -> if (isTvMode) TvDetailContent(item, s.detail, viewModel, onBack) else DetailContent(item, s.detail, viewModel, onBack, onNavigateToPerson)
        else -> Column(Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
            BackBar(item.title, onBack)
            // An error offers a retry that reopens the same item; any other non-success state
            // shows the spinner.
            if (s is DetailState.Error) ErrorState(s.message) { viewModel.openDetail(item) }
            else Box(Modifier.fillMaxSize()) { CircularProgressIndicator(Modifier.align(Alignment.Center)) }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DetailContent(item: RezkaItem, detail: RezkaDetail, viewModel: RezkaViewModel, onBack: () -> Unit, onNavigateToPerson: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val listState = rememberLazyListState()
    val commentsState = viewModel.commentsState.collectAsState()
    val isFavorite = viewModel.favorites.collectAsState().value.any { it.id == item.id }
    val isSubscribed = viewModel.subscriptions.collectAsState().value.any { it.id == item.id }
    // Each of these starts over when detail changes; the first season's first episode is selected
    // to begin with, or null for a film.
    val dynamicSeasons = remember(detail) { mutableStateOf(detail.seasons) }
    val translator = remember(detail) { mutableStateOf(detail.translators.firstOrNull()) }
    val selectedSeasonId = remember(detail) { mutableStateOf(detail.seasons.firstOrNull()?.id) }
    val selectedEpisodeId = remember(detail) { mutableStateOf(detail.seasons.firstOrNull()?.episodes?.firstOrNull()?.id) }
    // Episodes loaded for another voice-over replace the page's seasons once non-empty.
    val effectiveSeasons = dynamicSeasons.value.ifEmpty { detail.seasons }
    val playback = rememberDetailPlayback(item, detail, viewModel, dynamicSeasons, translator, selectedSeasonId, selectedEpisodeId)
    var showDownload by remember { mutableStateOf(false) }
    if (showDownload) DownloadDialog(playback, detail, item, viewModel) { showDownload = false }
    // Where the title was left: its voice-over, season and episode are chosen, and Play resumes there.
    LaunchedEffect(detail) {
        // With nothing saved the defaults above stay.
        val saved = viewModel.getSavedProgress(item.id) ?: return@LaunchedEffect
        // The saved place is applied only if that season and episode exist in the current list, so
        // stale progress cannot select a missing episode.
        if (effectiveSeasons.any { s -> s.id == saved.season && s.episodes.any { it.id == saved.episode } }) {
            selectedSeasonId.value = saved.season
            selectedEpisodeId.value = saved.episode
        }
        // Only a saved voice-over that differs from the current one switches it and loads its
        // episodes.
        detail.translators.firstOrNull { it.id == saved.translatorId && it != translator.value }?.let { savedTranslator ->
            translator.value = savedTranslator
            viewModel.loadEpisodesAndSelect(detail, savedTranslator, effectiveSeasons, selectedSeasonId, selectedEpisodeId, dynamicSeasons)
        }
    }
    // The header, people, voice-over and season rows that come before the comments header.
    val commentsSectionIndex = remember(detail) {
        // Persons and voice-overs present but no seasons give 1 + 2 = 3: the info item is at 0,
        // the two rows at 1 and 2, and the comments header at 3.
        derivedStateOf { 1 + listOf(detail.persons, detail.translators, effectiveSeasons).count { it.isNotEmpty() } }
    }
    Box(Modifier.fillMaxSize()) {
    // Under the open player the page is out of reach, for touch and for screen readers alike.
    Column(Modifier.fillMaxSize().padding(horizontal = 8.dp).then(if (playback.isPlayerOpen.value) Modifier.clearAndSetSemantics {} else Modifier)) {
    BackBar(item.title, onBack)
    // listState is shared with the page chips, which scroll it back to the comments header.
    LazyColumn(state = listState) {
        item {
            Column(Modifier.padding(vertical = 8.dp)) {
                // Info entries with blank values are dropped.
                detail.info.filterValues { it.isNotBlank() }.forEach { (label, value) -> Text("$label: $value", color = CinemaTextGray, fontSize = 13.sp) }
                Text(detail.description, color = CinemaTextWhite, modifier = Modifier.padding(top = 8.dp))
                FlowRow(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = playback::playSelected) { Text("Смотреть") }
                    OutlinedButton(onClick = { showDownload = true }) { Text("Скачать") }
                    // openTrailer runs in a coroutine from the page's scope.
                    OutlinedButton(onClick = { scope.launch { openTrailer(detail.trailerId, context) } }) { Text("Трейлер") }
                    OutlinedButton(onClick = { viewModel.toggleFavorite(item) }) { Text(if (isFavorite) "В избранном" else "В избранное") }
                    // Films get no subscribe button. The subscription is given the seasons as
                    // currently loaded and the chosen voice-over's id, and a toast reports the
                    // result.
                    if (detail.type != RezkaType.MOVIE) OutlinedButton(onClick = {
                        viewModel.toggleSubscription(item, detail.copy(seasons = effectiveSeasons), translator.value?.id) { subscribed, season, episode ->
                            val text = if (subscribed) "Подписка оформлена: сезон $season, серия $episode" else "Подписка отменена"
                            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
                        }
                    }) { Text(if (isSubscribed) "Отписаться" else "Подписаться") }
                }
            }
        }
        // People chips never show as selected; a tap passes the pair's second value to person
        // navigation.
        if (detail.persons.isNotEmpty()) item { ChipRow(detail.persons, { it.first }, { false }) { onNavigateToPerson(it.second) } }
        if (detail.translators.isNotEmpty()) item {
            // A tap selects the voice-over at once and then loads its episodes into the season
            // state.
            ChipRow(detail.translators, { it.name }, { it == translator.value }) { chosen ->
                translator.value = chosen
                scope.launch { viewModel.loadEpisodesAndSelect(detail, chosen, effectiveSeasons, selectedSeasonId, selectedEpisodeId, dynamicSeasons) }
            }
        }
        if (effectiveSeasons.isNotEmpty()) item {
            // With no matching season the episode row is empty.
            val season = effectiveSeasons.firstOrNull { it.id == selectedSeasonId.value }
            Column {
                // Changing season resets the episode to that season's first, or null if it has
                // none.
                ChipRow(effectiveSeasons, { it.name }, { it == season }) { selectedSeasonId.value = it.id; selectedEpisodeId.value = it.episodes.firstOrNull()?.id }
                // Tapping an episode starts playback right away.
                ChipRow(season?.episodes.orEmpty(), { it.name }, { it.id == selectedEpisodeId.value }) { episode ->
                    selectedEpisodeId.value = episode.id
                    playback.playSelected()
                }
            }
        }
        item { Text("Комментарии (${commentsState.value.totalCount})", color = CinemaTextWhite, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 8.dp)) }
        // Built from the current list on each composition, so the item indices always refer to
        // that list.
        val comments = CommentItemContent(commentsState.value.comments)
        items(commentsState.value.comments.size) { comments(this, it) }
        // The page row appears only when there is more than one page.
        if (commentsState.value.totalPages > 1) item { CommentPages(viewModel, listState, commentsSectionIndex, commentsState) }
    }
    }
    // Drawn after the list inside the same Box, so the player and its spinner sit above the page.
    DetailPlayer(playback, detail, viewModel)
    }
}

@Composable
private fun CommentPages(
    viewModel: RezkaViewModel,
    listState: androidx.compose.foundation.lazy.LazyListState,
    commentsSectionIndex: State<Int>,
    commentsState: State<MovieCommentsState>
) {
    // Page numbers run from 1 to totalPages inclusive.
    val pages = (1..commentsState.value.totalPages).toList()
    // The scope from rememberCoroutineScope lasts as long as this row, and the chips' remembered
    // click handlers are keyed on it.
    val content = CommentPageItemContent(pages, viewModel, rememberCoroutineScope(), listState, commentsSectionIndex, commentsState)
    LazyRow(Modifier.padding(vertical = 8.dp)) { items(pages.size) { content(this, it) } }
}

/** One comment: who, when, and what. */
@Composable
internal fun DetailScreenCardContent(item: CommentItem) {
    // Author and date share the top line, joined by a middle dot, above the comment's text.
    Column(Modifier.padding(10.dp)) {
        Text("${item.author} · ${item.date}", color = CinemaTextGray, fontSize = 12.sp)
        Text(item.text, color = CinemaTextWhite, fontSize = 14.sp)
    }
}

/** The episode in [episodes] with [id], else the one with [name], else the one with the same number in its name. */
internal fun findMatchingEpisode(id: String, name: String, episodes: List<Episode>): Episode? =
    episodes.firstOrNull { it.id == id } ?: episodes.firstOrNull { it.name == name }
        ?: Regex("\\d+").find(name)?.value?.let { number -> episodes.firstOrNull { Regex("\\d+").find(it.name)?.value == number } }
