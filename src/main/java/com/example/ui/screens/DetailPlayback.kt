/*
 * Holds one title page's playback as Compose state objects and drives it from several entry
 * points. play records what plays, opens the overlay when the internal player is chosen, and
 * launches startPlaybackStreams with the states it is to fill, after requesting cancellation of
 * any earlier launch. DetailPlayer reads those states to show a spinner, the quality dialog while
 * pendingStreamsForDialog is non-empty, or RezkaPlayer once both activePlayerStreams and playing
 * are set. The player's callbacks lead back into play, switchTranslator, saveProgress and close.
 * rememberDetailPlayback builds one instance per detail, and DownloadDialog downloads from the
 * same selection.
 */
package com.example.ui.screens

import android.app.Activity
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.example.data.ExternalPlayerManager
import com.example.data.OfflineEpisodeProgress
import com.example.data.OfflineProgressManager
import com.example.data.RezkaDetail
import com.example.data.RezkaItem
import com.example.data.Season
import com.example.data.StreamUrl
import com.example.data.Translator
import com.example.ui.RezkaViewModel
import com.example.ui.components.RezkaPlayer
import com.example.ui.theme.CinemaPrimary
import com.example.ui.theme.CinemaTextGray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * A title page's playback: which voice-over, season and episode plays, the stream lookup
 * (startPlaybackStreams), the ask-quality choice, and the player over the page.
 */
internal class DetailPlayback(
    private val item: RezkaItem,
    private val detail: RezkaDetail,
    private val viewModel: RezkaViewModel,
    private val scope: CoroutineScope,
    val context: Context,
    private val activity: Activity?,
    private val dynamicSeasons: MutableState<List<Season>>,
    val translator: MutableState<Translator?>,
    val selectedSeasonId: MutableState<Int?>,
    val selectedEpisodeId: MutableState<String?>,
    private val defaultQuality: State<String>,
    private val selectedPlayer: State<String>,
    private val isAskQuality: State<String>,
) {
    /**
     * The running stream lookup; play and close both request its cancellation before anything
     * else, so starting another episode or closing does not leave the earlier lookup's coroutine
     * going.
     */
    val playbackJob = mutableStateOf<Job?>(null)
    val isFetchingStreamsForPlay = mutableStateOf(false)
    /**
     * Non-empty while the quality dialog is up; DetailPlayer empties it on any choice or
     * dismissal, and the three pendingPlay fields hold the title, subtitle and start position that
     * choice needs.
     */
    val pendingStreamsForDialog = mutableStateOf<List<StreamUrl>>(emptyList())
    val pendingPlayTitle = mutableStateOf("")
    val pendingPlaySubtitle = mutableStateOf("")
    val pendingPlayStartPos = mutableStateOf(0L)
    val isDecryptingStreams = mutableStateOf(false)
    /**
     * The start position and quality index the internal player opens with, set from the dialog
     * choice in DetailPlayer.
     */
    val playerStartPosition = mutableStateOf(0L)
    val initialQualityIndex = mutableIntStateOf(0)
    /**
     * Stays null until streams are ready, which keeps the spinner overlay up.
     */
    val activePlayerStreams = mutableStateOf<List<StreamUrl>?>(null)
    /**
     * True only when the internal player is chosen; with an external player the page stays visible
     * and DetailPlayer draws nothing over it.
     */
    val isPlayerOpen = mutableStateOf(false)
    /** What plays: the voice-over, season (0 for a film) and episode ("" for a film). */
    val playing = mutableStateOf<Triple<Translator, Int, String>?>(null)
    /**
     * The last position reported to saveProgress, used to resume when the voice-over is switched.
     */
    val lastPositionMs = mutableLongStateOf(0L)

    /**
     * Seasons loaded for the chosen voice-over take over once non-empty; an empty list falls back
     * to the page's own seasons.
     */
    val seasons: List<Season> get() = dynamicSeasons.value.ifEmpty { detail.seasons }
    val isSeries: Boolean get() = seasons.isNotEmpty()
    /** The chosen voice-over, else the title's first. */
    val currentTranslator: Translator get() = translator.value ?: detail.translators.firstOrNull() ?: Translator("", "", "")
    /** Every episode in order, as (season, episode). */
    private val episodes get() = seasons.sortedBy { it.id }.flatMap { s -> s.episodes.map { s.id to it.id } }

    /** Plays [episodeId] of [seasonId] (a film: 0 and "") in [t]; [startPos] null resumes where it was left. */
    fun play(t: Translator, seasonId: Int, episodeId: String, startPos: Long?) {
        // The earlier start is asked to stop before the state below is rewritten for the new one.
        playbackJob.value?.cancel()
        translator.value = t
        // A film leaves the selected season and episode as they were, since it has neither.
        if (isSeries) {
            selectedSeasonId.value = seasonId
            selectedEpisodeId.value = episodeId
        }
        playing.value = Triple(t, seasonId, episodeId)
        // Only the exact value "internal" picks the built-in player, and its overlay opens at once
        // so the spinner shows while streams load; any other value means an external player.
        val internal = selectedPlayer.value == "internal"
        // Cleared so DetailPlayer shows the spinner rather than the previous episode's streams.
        activePlayerStreams.value = null
        isPlayerOpen.value = internal
        viewModel.setPlayerActive(internal)
        isFetchingStreamsForPlay.value = true
        isDecryptingStreams.value = true
        // Season 2, episode "5" in a voice-over named A gives "Сезон 2, серия 5 · A"; a film shows
        // just the voice-over's name.
        val subtitleText = if (isSeries) "Сезон $seasonId, серия $episodeId · ${t.name}" else t.name
        playbackJob.value = scope.launch {
            // isAskQuality holds a string, and toBoolean gives true only for "true" in any letter
            // case.
            startPlaybackStreams(
                detail, item, episodeId, viewModel, seasonId, startPos, context, isSeries, t, isAskQuality.value.toBoolean(), detail.title,
                subtitleText, internal, activity, dynamicSeasons, isFetchingStreamsForPlay, pendingStreamsForDialog, pendingPlayTitle,
                pendingPlaySubtitle, pendingPlayStartPos, isDecryptingStreams, defaultQuality, selectedPlayer, playerStartPosition,
                initialQualityIndex, activePlayerStreams, isPlayerOpen
            )
        }
    }

    /** Plays the selected episode (a film: the film). */
    fun playSelected() {
        val t = currentTranslator
        // isSeries guarantees a first season; with nothing selected this falls back to the first
        // season and its first episode, or "1" when that season has none.
        if (isSeries) play(t, selectedSeasonId.value ?: seasons.first().id, selectedEpisodeId.value ?: seasons.first().episodes.firstOrNull()?.id ?: "1", null)
        else play(t, 0, "", null)
    }

    fun close() {
        // Clearing playing as well makes neighbour return null and DetailPlayer draw nothing until
        // the next play.
        playbackJob.value?.cancel()
        isPlayerOpen.value = false
        activePlayerStreams.value = null
        playing.value = null
        viewModel.setPlayerActive(false)
    }

    /** The episode [offset] away from what plays, if there is one. */
    fun neighbour(offset: Int): Pair<Int, String>? {
        // A film that is closed, or anything when nothing plays, has nothing to step from.
        val (_, season, episode) = playing.value ?: return null
        // Seasons 1 (episodes "1", "2") and 2 (episode "1") flatten to (1,"1"), (1,"2"), (2,"1");
        // playing (1,"2") gives (2,"1") for offset 1 and (1,"1") for -1. A film's (0,"") is never
        // in the list, so it gets null, and getOrNull gives null past either end.
        val index = episodes.indexOf(season to episode)
        return if (index < 0) null else episodes.getOrNull(index + offset)
    }

    /** Saves the position of [what] (the film or episode that was playing); a [local] file keeps its own. */
    fun saveProgress(what: Triple<Translator, Int, String>, positionMs: Long, durationMs: Long, local: Boolean) {
        val (t, season, episode) = what
        // The old player's last save after a voice-over switch: its row is the new voice-over's now, and the switch saved the place.
        if (playing.value.let { it != null && it != what && it.second == season && it.third == episode }) return
        // Recorded for local files too, so a voice-over switch resumes from the last reported
        // place.
        lastPositionMs.longValue = positionMs
        if (local) {
            // A negative duration is stored as 0.
            OfflineProgressManager.saveOfflineEpisodeProgress(context, item.id, OfflineEpisodeProgress(season, episode, positionMs, durationMs.coerceAtLeast(0)))
        } else if (season == 0) {
            // A film is saved as season 0, episode "", and episode 1 of 1 in 1 season.
            viewModel.saveWatchProgress(item.id, item.title, item.imageUrl, "Фильм", item.url, t.id, t.name, 0, "", positionMs, durationMs, 1, 1, 1)
        } else {
            val all = episodes
            // The last three arguments are the total episode count, this episode's 1-based place
            // in season order and the season count, each count at least 1: with 10 episodes,
            // playing the third gives 10 and 3. An episode missing from the list gets place 0.
            viewModel.saveWatchProgress(
                item.id, item.title, item.imageUrl, "Сезон $season, Серия $episode", item.url, t.id, t.name, season, episode,
                positionMs, durationMs, all.size.coerceAtLeast(1), all.indexOf(season to episode) + 1, seasons.size.coerceAtLeast(1)
            )
        }
    }

    /** Another voice-over while playing: its own episode list, the same season and episode, the same place. */
    fun switchTranslator(t: Translator) {
        val (_, season, episode) = playing.value ?: return
        // A film just restarts in the new voice-over from the last reported position.
        if (!isSeries) return play(t, 0, "", lastPositionMs.longValue)
        // current is null when the playing season is not in the list, and the episode index is -1
        // when the episode is missing; both are passed on as they are.
        val current = seasons.firstOrNull { it.id == season }
        val currentEpisodes = current?.episodes.orEmpty()
        scope.launch {
            // The restart goes back through play, so the earlier lookup is cancelled and the state
            // reset for the new voice-over.
            loadEpisodesAndStartPlayback(
                viewModel, detail, t, seasons, current, currentEpisodes, currentEpisodes.indexOfFirst { it.id == episode },
                { tt, s, e, pos -> play(tt, s, e, pos) }, lastPositionMs.longValue,
                isDecryptingStreams, dynamicSeasons, selectedSeasonId, selectedEpisodeId
            )
        }
    }
}

/**
 * Quality and player settings are collected as State and handed over unread, so the instance sees
 * later setting changes without being rebuilt.
 */
@Composable
internal fun rememberDetailPlayback(
    item: RezkaItem, detail: RezkaDetail, viewModel: RezkaViewModel, dynamicSeasons: MutableState<List<Season>>,
    translator: MutableState<Translator?>, selectedSeasonId: MutableState<Int?>, selectedEpisodeId: MutableState<String?>,
    isTvMode: Boolean = false
): DetailPlayback {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val defaultQuality = viewModel.defaultQuality.collectAsState()
    val selectedPlayer = viewModel.selectedPlayer.collectAsState()
    val isAskQuality = viewModel.isAskQuality.collectAsState()
    // Keyed on detail only: a new detail gets a fresh instance with cleared playback state, while
    // the other arguments are kept from the first call for that detail. The Activity is null when
    // the context is not one.
    val playback = remember(detail) {
        DetailPlayback(
            item, detail, viewModel, scope, context, context as? Activity, dynamicSeasons, translator, selectedSeasonId,
            selectedEpisodeId, defaultQuality, selectedPlayer, isAskQuality
        )
    }
    // Leaving the page stops a start that is still fetching.
    DisposableEffect(playback) {
        PlaybackDisposer(viewModel, isTvMode, context as? Activity, playback.playbackJob, playback.isFetchingStreamsForPlay)
    }
    return playback
}

/** The player over the page while it is open, its loading, and the ask-quality choice. */
@Composable
internal fun DetailPlayer(playback: DetailPlayback, detail: RezkaDetail, viewModel: RezkaViewModel, isTvMode: Boolean = false) {
    val autoNext by viewModel.autoNextEpisode.collectAsState()
    // Back closes the player only while its overlay is open; otherwise back goes to other
    // handlers, such as the page's own.
    BackHandler(enabled = playback.isPlayerOpen.value) { playback.close() }
    val pending = playback.pendingStreamsForDialog.value
    // Dismissing the dialog also closes playback, so the spinner overlay is not left open without
    // streams.
    if (pending.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { playback.pendingStreamsForDialog.value = emptyList(); playback.close() },
            title = { Text("Качество видео") },
            text = {
                Column {
                    // The internal player gets the whole list with the chosen index as its
                    // starting quality; an external player is launched with only the chosen
                    // stream's URL and subtitles.
                    pending.forEachIndexed { index, stream ->
                        TextButton(onClick = {
                            playback.pendingStreamsForDialog.value = emptyList()
                            if (playback.isPlayerOpen.value) {
                                playback.playerStartPosition.value = playback.pendingPlayStartPos.value
                                playback.initialQualityIndex.intValue = index
                                playback.activePlayerStreams.value = pending
                            } else {
                                ExternalPlayerManager.launchPlayback(
                                    playback.context, stream.url, playback.pendingPlayTitle.value, playback.pendingPlaySubtitle.value,
                                    playback.pendingPlayStartPos.value, stream.subtitles, viewModel.selectedPlayer.value
                                )
                            }
                        }) { Text(stream.quality) }
                    }
                }
            },
            confirmButton = {}
        )
    }
    // With an external player nothing is drawn over the page.
    if (!playback.isPlayerOpen.value) return
    val streams = playback.activePlayerStreams.value
    val playing = playback.playing.value
    // A spinner covers the page from play until streams arrive.
    if (streams == null || playing == null) {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = CinemaPrimary) }
        return
    }
    // Keying on streams discards the old player when a new list arrives, so RezkaPlayer starts
    // fresh with the new start position and quality instead of keeping the previous episode's
    // state.
    key(streams) {
        val (t, season, episode) = playing
        // Both are null at the ends of the episode order and for a film, which hides the next and
        // previous controls.
        val next = playback.neighbour(1)
        val previous = playback.neighbour(-1)
        RezkaPlayer(
            streams = streams,
            title = detail.title,
            subtitle = if (season > 0) "Сезон $season, серия $episode" else null,
            itemId = detail.numericPostId,
            startPositionMs = playback.playerStartPosition.value,
            initialQualityIndex = playback.initialQualityIndex.intValue,
            isSeries = season > 0,
            hasNextEpisode = next != null,
            hasPreviousEpisode = previous != null,
            onNextEpisode = next?.let { (s, e) -> { playback.play(t, s, e, null) } },
            onPreviousEpisode = previous?.let { (s, e) -> { playback.play(t, s, e, null) } },
            translators = detail.translators,
            selectedTranslatorId = t.id,
            onTranslatorSelected = playback::switchTranslator,
            autoNextEpisode = autoNext.toBoolean(),
            isTvMode = isTvMode,
            onProgressUpdate = { position, duration -> playback.saveProgress(playing, position, duration, streams.first().url.startsWith("file://")) },
            onBack = playback::close
        )
    }
}

/** "Скачать": a quality, then the offline library or the system's Downloads, for the selected episode (or the film). */
@Composable
internal fun DownloadDialog(playback: DetailPlayback, detail: RezkaDetail, item: RezkaItem, viewModel: RezkaViewModel, onDismiss: () -> Unit) {
    // The list is rebuilt on each composition; the chosen option is remembered across them and
    // starts at 720p.
    val qualities = listOf(QualityOption("720p", "720p"), QualityOption("480p", "480p"), QualityOption("360p", "360p", "меньше места"))
    var quality by remember { mutableStateOf(qualities.first()) }
    val isDownloadExecuting = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    fun download(isOfflineLibrary: Boolean) {
        val t = playback.currentTranslator
        // Downloads follow the selection, not what is playing: with nothing selected a series uses
        // season 1, episode "1", and a film uses 0 and "".
        val season = if (playback.isSeries) playback.selectedSeasonId.value ?: 1 else 0
        val episode = if (playback.isSeries) playback.selectedEpisodeId.value ?: "1" else ""
        // Set before the launch so both buttons disable at once; the dialog closes only after
        // downloadSelectedMedia returns.
        isDownloadExecuting.value = true
        scope.launch {
            downloadSelectedMedia(detail, viewModel, t, season, episode, quality.key, playback.context, isOfflineLibrary, item, isDownloadExecuting)
            onDismiss()
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Скачать") },
        text = {
            Column {
                ChipRow(qualities, { it.title }, { it == quality }) { quality = it }
                quality.subtitle?.let { Text(it, color = CinemaTextGray) }
            }
        },
        confirmButton = { TextButton(onClick = { download(true) }, enabled = !isDownloadExecuting.value) { Text("В офлайн-библиотеку") } },
        dismissButton = { TextButton(onClick = { download(false) }, enabled = !isDownloadExecuting.value) { Text("В Загрузки") } }
    )
}
