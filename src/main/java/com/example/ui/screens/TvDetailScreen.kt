/*
 * Builds a title's detail page for D-pad use, with one playback object shared by the Play button,
 * the episode chips, the download dialog and the player overlay. The translator, season, episode
 * and dynamic-season holders are keyed to detail and passed to rememberDetailPlayback. The same
 * holders are handed to loadEpisodesAndSelect, so choosing a voice-over can replace the season
 * list and the selection. Focus requesters for the trailer, Play and Download buttons are given to
 * the key handlers, which steer LEFT, UP and DOWN between the panes. Once the detail is shown,
 * focus lands on Play one frame later.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.RezkaDetail
import com.example.data.RezkaItem
import com.example.ui.RezkaViewModel
import com.example.ui.theme.CinemaCard
import com.example.ui.theme.CinemaTextGray
import com.example.ui.theme.CinemaTextWhite
import com.example.ui.tv.CommentCardItem
import com.example.ui.tv.EpisodeRowKeyHandler
import com.example.ui.tv.MovieActionsKeyHandler
import com.example.ui.tv.MovieActionsUpKeyHandler
import com.example.ui.tv.TrailerLeftKeyHandler
import com.example.ui.tv.TvCommentPageItem
import com.example.ui.tv.requestFocusSafe
import kotlinx.coroutines.android.awaitFrame
import kotlinx.coroutines.launch

/**
 * A title's page on a TV: the poster and the trailer button on the left; on the right its info,
 * Play above Download, its voice-overs, seasons and episodes in rows, and its comments by page.
 * LEFT from the right pane goes back to the trailer button.
 */
@Composable
internal fun TvDetailContent(item: RezkaItem, detail: RezkaDetail, viewModel: RezkaViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val rightScrollState = rememberLazyListState()
    val trailerButtonFocusRequester = remember { FocusRequester() }
    val mainActionFocusRequester = remember { FocusRequester() }
    val movieDownloadButtonFocusRequester = remember { FocusRequester() }
    val commentsState by viewModel.commentsState.collectAsState()
    // All four selection holders are keyed on detail, so a new detail resets them to its first
    // translator, first season and first episode.
    val dynamicSeasons = remember(detail) { mutableStateOf(detail.seasons) }
    // This is null when the title has no translators; the translator row is then skipped.
    val translator = remember(detail) { mutableStateOf(detail.translators.firstOrNull()) }
    val selectedSeasonId = remember(detail) { mutableStateOf(detail.seasons.firstOrNull()?.id) }
    val selectedEpisodeId = remember(detail) { mutableStateOf(detail.seasons.firstOrNull()?.episodes?.firstOrNull()?.id) }
    val playback = rememberDetailPlayback(item, detail, viewModel, dynamicSeasons, translator, selectedSeasonId, selectedEpisodeId, isTvMode = true)
    // Not keyed on detail, so an open dialog stays open if the detail changes.
    var showDownload by remember { mutableStateOf(false) }
    // The dialog is composed only while the flag is set; its dismiss callback clears the flag.
    if (showDownload) DownloadDialog(playback, detail, item, viewModel) { showDownload = false }
    // Falls back to the detail's own seasons when the dynamic list is empty, for example after a
    // translator change that produced no seasons.
    val seasons = dynamicSeasons.value.ifEmpty { detail.seasons }
    val comments = commentsState.comments
    // Play is disabled while streams are being fetched; the same flag goes to its key handler.
    val isPlayEnabled = !playback.isFetchingStreamsForPlay.value
    // A single handler instance, remembered once, serves both the translator and season chip rows.
    val trailerLeft = remember { TrailerLeftKeyHandler(trailerButtonFocusRequester) }
    // Waits one frame so the Play button carrying mainActionFocusRequester is composed before
    // focus is requested.
    LaunchedEffect(detail) {
        awaitFrame()
        requestFocusSafe(mainActionFocusRequester)
    }
    Box(Modifier.fillMaxSize()) {
        // While the player is open, clearing the semantics hides the whole page from accessibility
        // services.
        Row(Modifier.fillMaxSize().padding(16.dp).then(if (playback.isPlayerOpen.value) Modifier.clearAndSetSemantics {} else Modifier)) {
            Column(Modifier.width(220.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                BackBar(item.title, onBack)
                // A fixed 260.dp card-coloured block that fills the column's 220.dp width.
                Box(Modifier.fillMaxWidth().height(260.dp).background(CinemaCard, RoundedCornerShape(8.dp)))
                // Launched in the composition's scope, so leaving the screen cancels it.
                Button(onClick = { scope.launch { openTrailer(detail.trailerId, context) } }, modifier = Modifier.focusRequester(trailerButtonFocusRequester)) { Text("Трейлер") }
            }
            // Takes all the width left after the 220.dp column. rightScrollState is also given to
            // the comment pages and cards, so they can scroll this list.
            LazyColumn(Modifier.weight(1f).padding(start = 16.dp), state = rightScrollState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    Column {
                        Text(detail.title, color = CinemaTextWhite, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        // Blank values are filtered out so no line shows a label with nothing
                        // after it.
                        detail.info.filterValues { it.isNotBlank() }.forEach { (label, value) -> Text("$label: $value", color = CinemaTextGray, fontSize = 13.sp) }
                        Text(detail.description, color = CinemaTextWhite, modifier = Modifier.padding(top = 8.dp))
                    }
                }
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The key handler gets the trailer and Download requesters, the
                        // download-opening lambda, the enabled flag and the comments list.
                        Button(
                            onClick = playback::playSelected, enabled = isPlayEnabled,
                            modifier = Modifier.focusRequester(mainActionFocusRequester)
                                .onKeyEvent(MovieActionsKeyHandler(trailerButtonFocusRequester, { showDownload = true }, isPlayEnabled, movieDownloadButtonFocusRequester, comments))
                        ) { Text("Смотреть") }
                        Button(
                            onClick = { showDownload = true },
                            modifier = Modifier.focusRequester(movieDownloadButtonFocusRequester)
                                .onKeyEvent(MovieActionsUpKeyHandler(mainActionFocusRequester, trailerButtonFocusRequester, comments))
                        ) { Text("Скачать") }
                    }
                }
                // Choosing a translator sets it first, then launches the episode load with the
                // season and episode holders, so the load can update them.
                if (detail.translators.isNotEmpty()) item {
                    ChipRow(detail.translators, { it.name }, { it == translator.value }, Modifier.onKeyEvent(trailerLeft)) { chosen ->
                        translator.value = chosen
                        scope.launch { viewModel.loadEpisodesAndSelect(detail, chosen, seasons, selectedSeasonId, selectedEpisodeId, dynamicSeasons) }
                    }
                }
                if (seasons.isNotEmpty()) item {
                    // Choosing a season resets the episode to that season's first episode, or null
                    // if the season has none.
                    ChipRow(seasons, { it.name }, { it.id == selectedSeasonId.value }, Modifier.onKeyEvent(trailerLeft)) {
                        selectedSeasonId.value = it.id
                        selectedEpisodeId.value = it.episodes.firstOrNull()?.id
                    }
                }
                // Episodes go six to a row: 14 episodes make rows of 6, 6 and 2. orEmpty gives no
                // rows when no season matches the selected id.
                val episodeRows = seasons.firstOrNull { it.id == selectedSeasonId.value }?.episodes.orEmpty().chunked(6)
                episodeRows.forEachIndexed { rowIndex, row ->
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Clicking a chip both selects the episode and starts playback. Each
                            // chip's handler knows its column, whether it is in the last row and
                            // whether there are comments below.
                            row.forEachIndexed { colIndex, episode ->
                                FilterChip(
                                    selected = episode.id == selectedEpisodeId.value,
                                    onClick = { selectedEpisodeId.value = episode.id; playback.playSelected() },
                                    label = { Text(episode.name) },
                                    modifier = Modifier.onKeyEvent(EpisodeRowKeyHandler(colIndex, trailerButtonFocusRequester, rowIndex == episodeRows.lastIndex, comments.isEmpty()))
                                )
                            }
                        }
                    }
                }
                item { Text("Комментарии (${commentsState.totalCount})", color = CinemaTextWhite, fontWeight = FontWeight.Bold) }
                // The page chips above the comments: the last comment keeps DOWN.
                if (commentsState.totalPages > 1) item {
                    // Page numbers start at 1: three pages give [1, 2, 3].
                    val pages = (1..commentsState.totalPages).toList()
                    // Page clicks go to viewModel::loadCommentsPage.
                    val page = TvCommentPageItem(pages, commentsState, viewModel::loadCommentsPage, rightScrollState)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { items(pages.size) { page(this, it) } }
                }
                // Comment cards receive the trailer requester and the shared scroll state.
                val card = CommentCardItem(comments, comments, rightScrollState, trailerButtonFocusRequester)
                items(comments.size) { card(this, it) }
            }
        }
        // Drawn after the Row inside the Box, so the player sits on top of the page.
        DetailPlayer(playback, detail, viewModel, isTvMode = true)
    }
}
