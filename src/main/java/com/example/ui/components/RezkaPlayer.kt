/*
 * Hosts a full-screen Media3 player in Compose and keeps all playback and UI state in remembered
 * holders. The composable passes these holders by reference to the key handler, the player
 * listener and the gesture handlers, so all of them read and write the same values. The first
 * launch effect, a hand-picked quality and the error panel's buttons start URLs through
 * playStreamUrl, which carries over the speed, the subtitle choice and play or pause. A polling
 * effect copies the position every half second and reports progress. Leaving, a lifecycle pause
 * and a voice-over change also report it. Disposable effects register the listener, the
 * picture-in-picture and lifecycle observers and the immersive window setup, and each returns a
 * matching disposable object.
 */
package com.example.ui.components

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.util.Rational
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import com.example.data.RezkaService
import com.example.data.StreamUrl
import com.example.data.SubtitleTrack
import com.example.data.Translator
import com.example.ui.theme.CinemaPrimary
import com.example.ui.theme.CinemaTextWhite
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * The video player: Media3 over [streams] (best first, [initialQualityIndex] to start), from
 * [startPositionMs]. Touch gestures, D-pad keys, the quality, speed, voice-over and subtitle
 * panels, resize and zoom, the lock, picture-in-picture and a floating mini-player, stream
 * fallbacks with the final error, and for a series the previous, next and auto-next episode.
 * [onProgressUpdate] gets the position and duration (negative when unknown) to save.
 */
@Composable
fun RezkaPlayer(
    streams: List<StreamUrl>,
    title: String,
    subtitle: String?,
    itemId: String,
    startPositionMs: Long,
    initialQualityIndex: Int,
    isSeries: Boolean,
    hasNextEpisode: Boolean,
    hasPreviousEpisode: Boolean,
    onNextEpisode: (() -> Unit)?,
    onPreviousEpisode: (() -> Unit)?,
    translators: List<Translator>,
    selectedTranslatorId: String?,
    onTranslatorSelected: (Translator) -> Unit,
    autoNextEpisode: Boolean,
    isTvMode: Boolean,
    onProgressUpdate: (Long, Long) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Unwraps ContextWrappers until an Activity is found. If there is none, the result is null and
    // the PiP, orientation and window changes below are skipped.
    val activity = remember(context) { context.findActivity() }
    val scope = rememberCoroutineScope()
    // Streams with blank URLs are dropped before any index is taken. selectedStreamIndex, the
    // quality panel and the listener all index this filtered list, not streams.
    val cleanStreams = remember(streams) { streams.filter { it.url.isNotBlank() } }
    // Built once and never rebuilt. The effects below are keyed on this instance.
    val exoPlayer = remember { ExoPlayer.Builder(context).build() }
    val mediaSession = remember(exoPlayer) {
        // Each build gets its own id from nanoTime. If building throws, the session stays null and
        // playback goes on without one.
        try { MediaSession.Builder(context, exoPlayer).setId("rezka_${System.nanoTime()}").build() } catch (e: Exception) { null }
    }
    // playStreamUrl reads this before preparing, so restarting a URL keeps the user's play or
    // pause choice.
    val isPlayWhenReady = remember { mutableStateOf(true) }
    val isPlaying = remember { mutableStateOf(false) }
    // Stays false until the first play has started. Until then playStreamUrl never starts earlier
    // than startPositionMs.
    val hasInitialPlayStarted = remember { mutableStateOf(false) }
    val showAutoNextCountdown = remember { mutableStateOf(false) }
    val isAutoNextDismissed = remember { mutableStateOf(false) }
    val playbackState = remember { mutableIntStateOf(Player.STATE_IDLE) }
    val isBuffering = remember { mutableStateOf(false) }
    val totalDuration = remember { mutableLongStateOf(0L) }
    // Starts at the saved position, so the seek bar shows it before the first poll runs.
    val currentPosition = remember { mutableLongStateOf(startPositionMs) }
    val playerErrorMessage = remember { mutableStateOf<String?>(null) }
    val playbackSpeed = remember { mutableFloatStateOf(1f) }
    val hasPlaybackEnded = remember { mutableStateOf(false) }
    val showControls = remember { mutableStateOf(true) }
    // Bumped rather than set to a flag: each change restarts the keyed hide-controls effect and
    // its 4 s delay.
    val controlsInteractionKey = remember { mutableIntStateOf(0) }
    val isScreenLocked = remember { mutableStateOf(false) }
    val showLockOverlay = remember { mutableStateOf(false) }
    val lockOverlayInteractionKey = remember { mutableIntStateOf(0) }
    val isHoldingUnlock = remember { mutableStateOf(false) }
    val unlockHoldProgress = remember { mutableFloatStateOf(0f) }
    val isSubtitlesEnabled = remember { mutableStateOf(false) }
    val selectedSubtitleTrack = remember { mutableStateOf<SubtitleTrack?>(null) }
    // Clamped into the filtered list. With 3 streams, 7 becomes 2 and -1 becomes 0. With no
    // streams, lastIndex -1 is raised to 0, so the index is 0 and getOrNull then gives null.
    val selectedStreamIndex = remember { mutableIntStateOf(initialQualityIndex.coerceIn(0, cleanStreams.lastIndex.coerceAtLeast(0))) }
    // Not remembered, so it is read again on every recomposition and follows selectedStreamIndex.
    // It is null when no stream survives filtering.
    val currentStream = cleanStreams.getOrNull(selectedStreamIndex.intValue)
    // Recalculated when selectedStreamIndex changes, so the subtitles offered and loaded follow
    // the current quality.
    val availableSubtitles = remember { derivedStateOf { cleanStreams.getOrNull(selectedStreamIndex.intValue)?.subtitles.orEmpty() } }
    val currentPlayingUrl = remember { mutableStateOf<String?>(null) }
    // triedDirectMp4 and backupAttemptIndex record how far the fallback chain has gone. Both go to
    // the listener, and selectStream resets both.
    val triedDirectMp4 = remember { mutableStateOf(false) }
    val backupAttemptIndex = remember { mutableStateOf(0) }
    val preferredQualityName = remember { mutableStateOf(currentStream?.quality.orEmpty()) }
    val showQualityDialog = remember { mutableStateOf(false) }
    val showSpeedDialog = remember { mutableStateOf(false) }
    val showSubtitlesDialog = remember { mutableStateOf(false) }
    val showTranslatorDialog = remember { mutableStateOf(false) }
    val currentFocusArea = remember { mutableStateOf(PlayerFocusArea.MAIN) }
    // Focused centre button. For a series, play/pause is 1, between previous (0) and next (2).
    // Otherwise play/pause is the only button, at 0, which matches centerOffset in PlayerControls.
    val selectedCenterIndex = remember { mutableIntStateOf(if (isSeries) 1 else 0) }
    val selectedTopIndex = remember { mutableIntStateOf(1) }
    val selectedBottomIndex = remember { mutableIntStateOf(0) }
    val activeSeekSide = remember { mutableStateOf<SeekSide?>(null) }
    val accumulatedSeekSeconds = remember { mutableIntStateOf(0) }
    // In TV mode remote navigation starts active, so focus frames show from the start.
    val isRemoteActive = remember { mutableStateOf(isTvMode) }
    val isFloating = remember { mutableStateOf(false) }
    val isInPipMode = remember { mutableStateOf(false) }
    val floatingWidthDp = remember { mutableFloatStateOf(240f) }
    val floatingOffsetX = remember { mutableFloatStateOf(0f) }
    val floatingOffsetY = remember { mutableFloatStateOf(0f) }
    // Zoom is stored per itemId through RezkaService, so reopening the same item restores its
    // scale.
    val customZoomScale = remember { mutableFloatStateOf(RezkaService.getItemZoomScale(itemId)) }
    val showZoomIndicator = remember { mutableStateOf(false) }
    val zoomInteractionKey = remember { mutableIntStateOf(0) }
    val resizeMode = remember {
        // The saved setting is matched by enum name. An empty or unknown value falls back to FIT.
        mutableStateOf(VideoResizeMode.entries.firstOrNull { it.name == RezkaService.getSetting("default_resize_mode", "") } ?: VideoResizeMode.FIT)
    }
    // Tap-gesture state is held out here so it survives the gesture detector restarting when the
    // lock flag changes.
    val gestureLastTapTime = remember { mutableLongStateOf(0L) }
    val gestureCurrentSide = remember { mutableStateOf(SeekSide.NONE) }
    val gestureSingleTapJob = remember { mutableStateOf<Job?>(null) }
    val gestureAccumulatedSec = remember { mutableIntStateOf(0) }
    val gestureLastTapIsLeft = remember { mutableStateOf(false) }
    val gestureDismissJob = remember { mutableStateOf<Job?>(null) }
    val playerFocusRequester = remember { FocusRequester() }
    // The pause icon shows while the player wants to play, including while buffering. Once
    // playback has ended the button offers play.
    val shouldShowPause = remember { derivedStateOf { isPlayWhenReady.value && playbackState.intValue != Player.STATE_ENDED } }
    var autoNextSeconds by remember { mutableIntStateOf(5) }

    // Binds all the shared state, so callers give only the URL and position.
    fun play(url: String, positionMs: Long) = playStreamUrl(
        url, positionMs, startPositionMs, exoPlayer, currentPlayingUrl, playerErrorMessage, hasInitialPlayStarted,
        availableSubtitles, title, subtitle, isSubtitlesEnabled, selectedSubtitleTrack, currentPosition, playbackSpeed, isPlayWhenReady
    )
    fun zoomBy(step: Float) {
        // Clamped to 0.5..3.0. From 2.95, a +0.1 step gives 3.05, which is stored as 3.0. The
        // value is saved for the item on every step.
        customZoomScale.floatValue = (customZoomScale.floatValue + step).coerceIn(0.5f, 3f)
        RezkaService.setItemZoomScale(itemId, customZoomScale.floatValue)
        showZoomIndicator.value = true
        // Bumping the key restarts the 1.5 s effect that hides the percentage, so repeated steps
        // keep it visible.
        zoomInteractionKey.intValue++
    }
    // Moves to the next enum entry and wraps from the last entry back to the first.
    val cycleResizeMode = { resizeMode.value = VideoResizeMode.entries[(resizeMode.value.ordinal + 1) % VideoResizeMode.entries.size] }
    /** A quality picked by hand starts its own fallback chain. */
    fun selectStream(index: Int) {
        // An index outside the filtered list is ignored and leaves everything unchanged.
        val stream = cleanStreams.getOrNull(index) ?: return
        selectedStreamIndex.intValue = index
        preferredQualityName.value = stream.quality
        triedDirectMp4.value = false
        backupAttemptIndex.value = 0
        // Restarts at the player's current position, so switching quality keeps the place. The
        // dialog closes only after the new URL is started.
        play(stream.url, exoPlayer.currentPosition)
        showQualityDialog.value = false
    }
    fun setSubtitle(track: SubtitleTrack?) {
        selectedSubtitleTrack.value = track
        // A null track turns subtitles off both in state and in the player's track selection.
        isSubtitlesEnabled.value = track != null
        applySubtitleTrack(exoPlayer, track, track != null)
        showSubtitlesDialog.value = false
    }
    fun enterPip() {
        try {
            // Below API 26 or without an activity, this throws straight into the catch block. The
            // catch also handles a failing PiP request, and it falls back to the in-app floating
            // mini-player with the controls hidden.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity == null) throw IllegalStateException()
            activity.enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build())
        } catch (e: Exception) {
            isFloating.value = true
            showControls.value = false
        }
    }
    fun leave() {
        // Saves the position and duration before leaving. The duration is negative while the
        // player does not know it.
        onProgressUpdate(exoPlayer.currentPosition, exoPlayer.duration)
        onBack()
    }

    // The key handler gets the same holders and callbacks, so D-pad input changes the shared state
    // directly. Zoom controls are offered only in TV mode.
    val keyHandler = RezkaPlayerKeyHandler(
        exoPlayer, isSeries, hasNextEpisode, onNextEpisode, hasPreviousEpisode, onPreviousEpisode, cleanStreams, scope, onBack,
        activity, onProgressUpdate, translators, { zoomBy(-0.1f) }, { zoomBy(0.1f) }, cycleResizeMode,
        isRemoteActive, shouldShowPause, isPlayWhenReady, isScreenLocked, showControls, controlsInteractionKey, showLockOverlay,
        lockOverlayInteractionKey, showQualityDialog, selectedStreamIndex, preferredQualityName, startPositionMs, currentPlayingUrl,
        playerErrorMessage, hasInitialPlayStarted, availableSubtitles, title, subtitle, isSubtitlesEnabled, selectedSubtitleTrack,
        currentPosition, playbackSpeed, currentFocusArea, showSpeedDialog, showSubtitlesDialog, showTranslatorDialog, selectedCenterIndex,
        activeSeekSide, accumulatedSeekSeconds, selectedTopIndex, selectedBottomIndex, isFloating, showZoomControls = isTvMode
    )

    // The first stream; the preferred subtitle language is switched on when the stream has it.
    LaunchedEffect(exoPlayer) {
        // Runs once per player, before the first play. The subtitle whose language equals the
        // saved preference is marked so that playStreamUrl applies it. An empty preference matches
        // nothing.
        val language = RezkaService.getSetting("preferred_subtitle_lang", "")
        availableSubtitles.value.firstOrNull { language.isNotEmpty() && it.language == language }?.let {
            selectedSubtitleTrack.value = it
            isSubtitlesEnabled.value = true
        }
        // With no usable stream, nothing is prepared and the player stays idle.
        currentStream?.let { play(it.url, startPositionMs) }
    }
    // The position for the seek bar, and the progress saved every 10 s of playing.
    LaunchedEffect(exoPlayer) {
        var ticks = 0
        while (true) {
            // Every 500 ms the position is copied for the seek bar. Thanks to && short-circuiting,
            // ticks advances only while playing, so every 20th playing tick, about 10 s of
            // playback, saves progress.
            delay(500)
            currentPosition.longValue = exoPlayer.currentPosition
            if (isPlaying.value && ++ticks % 20 == 0) onProgressUpdate(exoPlayer.currentPosition, exoPlayer.duration)
        }
    }
    // Any open panel stops the controls from hiding on their own.
    val anyPanel = showQualityDialog.value || showSpeedDialog.value || showSubtitlesDialog.value || showTranslatorDialog.value
    // Each change of a key cancels the pending delay and starts a new 4 s one. While paused or
    // with a panel open, the controls stay visible.
    LaunchedEffect(showControls.value, controlsInteractionKey.intValue, isPlaying.value, anyPanel) {
        if (showControls.value && isPlaying.value && !anyPanel) {
            delay(4000)
            showControls.value = false
        }
    }
    // While the unlock button is held, the lock overlay stays up. Otherwise it hides 3 s after the
    // last interaction.
    LaunchedEffect(showLockOverlay.value, lockOverlayInteractionKey.intValue, isHoldingUnlock.value) {
        if (showLockOverlay.value && !isHoldingUnlock.value) {
            delay(3000)
            showLockOverlay.value = false
        }
    }
    LaunchedEffect(zoomInteractionKey.intValue) {
        delay(1500)
        showZoomIndicator.value = false
    }
    // Counts 5 to 1 one second apart, then opens the next episode. Play-now or cancel clears the
    // flag, which changes the key and cancels this coroutine, so it cannot also call
    // onNextEpisode.
    LaunchedEffect(showAutoNextCountdown.value) {
        if (!showAutoNextCountdown.value) return@LaunchedEffect
        for (s in 5 downTo 1) {
            autoNextSeconds = s
            delay(1000)
        }
        showAutoNextCountdown.value = false
        onNextEpisode?.invoke()
    }

    // Release and cleanup are left to disposable objects keyed on the instances they handle.
    DisposableEffect(exoPlayer) { ExoPlayerReleaseDisposable(exoPlayer, onProgressUpdate, hasPlaybackEnded, playbackState) }
    DisposableEffect(mediaSession) { MediaSessionDisposable(mediaSession) }
    // Also keyed on currentStream. A quality change re-runs this effect and builds a listener that
    // captures the new stream together with the shared fallback state.
    DisposableEffect(exoPlayer, currentStream) {
        val listener = RezkaPlayerListener(
            isPlayWhenReady, exoPlayer, isPlaying, hasInitialPlayStarted, showAutoNextCountdown, onProgressUpdate, isSeries, hasNextEpisode,
            autoNextEpisode, onNextEpisode, playbackState, isBuffering, totalDuration, playerErrorMessage, playbackSpeed, hasPlaybackEnded,
            currentPosition, isAutoNextDismissed, showControls, isScreenLocked, controlsInteractionKey, isSubtitlesEnabled, selectedSubtitleTrack,
            currentStream, cleanStreams, currentPlayingUrl, triedDirectMp4, context, title, subtitle, startPositionMs, availableSubtitles,
            backupAttemptIndex, selectedStreamIndex
        )
        exoPlayer.addListener(listener)
        PlayerListenerDisposable(exoPlayer, listener)
    }
    DisposableEffect(activity) {
        // PiP change callbacks need a ComponentActivity. Without one, a no-op disposable is
        // returned and isInPipMode stays false.
        val compActivity = activity as? ComponentActivity ?: return@DisposableEffect NoOpDisposable()
        val listener = androidx.core.util.Consumer<PictureInPictureModeChangedInfo> { info ->
            isInPipMode.value = info.isInPictureInPictureMode
            // Controls are hidden on entering PiP and are not shown again on leaving it.
            if (info.isInPictureInPictureMode) showControls.value = false
        }
        compActivity.addOnPictureInPictureModeChangedListener(listener)
        PipListenerDisposable(compActivity, listener)
    }
    // Runs once. It locks landscape except in TV mode, keeps the screen on and hides the system
    // bars, which a swipe shows briefly. From API 28 it lets video extend into short-edge cutouts
    // and first saves the previous cutout mode for WindowRestoreDisposable; on older APIs that
    // mode stays null.
    DisposableEffect(Unit) {
        val window = activity?.window
        var cutoutMode: Int? = null
        if (!isTvMode) activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            WindowCompat.getInsetsController(window, window.decorView).apply {
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsetsCompat.Type.systemBars())
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cutoutMode = window.attributes.layoutInDisplayCutoutMode
                window.attributes = window.attributes.apply { layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES }
            }
        }
        WindowRestoreDisposable(activity, window, cutoutMode)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if ((event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) && !isInPipMode.value && !(activity?.isInPictureInPictureMode ?: false)) {
                exoPlayer.pause()
                onProgressUpdate(exoPlayer.currentPosition, exoPlayer.duration)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val maxWidthDp = maxWidth.value
        // Floating applies only outside system PiP. In PiP the video fills the window.
        val floating = isFloating.value && !isInPipMode.value
        val frame = if (floating) {
            // The mini-player is offset by the dragged amounts and sized by floatingWidthDp at
            // 16:9. Its transform gestures get the container size in pixels.
            Modifier.offset { IntOffset(floatingOffsetX.floatValue.roundToInt(), floatingOffsetY.floatValue.roundToInt()) }
                .width(floatingWidthDp.floatValue.dp).aspectRatio(16f / 9f)
                .pointerInput(Unit) {
                    floatingTransformGestures(maxWidthDp, density, constraints.maxWidth.toFloat(), constraints.maxHeight.toFloat(), floatingWidthDp, floatingOffsetX, floatingOffsetY)
                }
        } else Modifier.fillMaxSize()
        Box(
            frame.background(Color.Black).focusRequester(playerFocusRequester).focusable().onPreviewKeyEvent(keyHandler)
        ) {
            // Media3's own controller is off. update re-applies the resize mode and the subtitle
            // text scale each time it runs; a missing or non-numeric scale setting counts as 1.
            AndroidView(
                factory = { PlayerView(it).apply { useController = false; player = exoPlayer } },
                update = { view ->
                    view.resizeMode = resizeMode.value.mode
                    val scale = RezkaService.getSetting("subtitle_text_scale", "").toFloatOrNull() ?: 1f
                    view.subtitleView?.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * scale)
                },
                modifier = Modifier.fillMaxSize().graphicsLayer { scaleX = customZoomScale.floatValue; scaleY = customZoomScale.floatValue }
                    .pointerInput(isScreenLocked.value) {
                        rezkaPlayerGestures(
                            scope, exoPlayer, itemId, isScreenLocked, showLockOverlay, lockOverlayInteractionKey, playbackSpeed, isPlayWhenReady,
                            customZoomScale, showZoomIndicator, zoomInteractionKey, gestureLastTapTime, gestureCurrentSide, gestureSingleTapJob,
                            gestureAccumulatedSec, accumulatedSeekSeconds, activeSeekSide, currentPosition, showControls, controlsInteractionKey,
                            gestureLastTapIsLeft, gestureDismissJob, isTvMode, isRemoteActive
                        )
                    }
            )
            if (isBuffering.value) FallingSkullsBufferingOverlay()
            if (floating) {
                Row(Modifier.align(Alignment.TopEnd)) {
                    IconButton(onClick = { enterPip() }, content = RezkaPlayerSlots.systemPipIcon)
                    IconButton(onClick = { isFloating.value = false }, content = RezkaPlayerSlots.fullscreenIcon)
                    IconButton(onClick = ::leave, content = RezkaPlayerSlots.closeIcon)
                }
                Box(Modifier.align(Alignment.BottomEnd).size(28.dp).background(CinemaPrimary.copy(alpha = 0.6f))
                    .pointerInput(Unit) { floatingDragGestures(density, maxWidthDp, floatingWidthDp) })
                // The mini-player shows only its three buttons and the resize handle. The seek
                // label, controls, panels and dialogs below are skipped.
                return@Box
            }
            activeSeekSide.value?.let { side ->
                Text(
                    if (side == SeekSide.LEFT) "−${accumulatedSeekSeconds.intValue} с" else "+${accumulatedSeekSeconds.intValue} с",
                    color = CinemaTextWhite, fontSize = 20.sp,
                    modifier = Modifier.align(if (side == SeekSide.LEFT) Alignment.CenterStart else Alignment.CenterEnd).padding(48.dp)
                )
            }
            if (showZoomIndicator.value) {
                // The scale shown as a percentage: 1.25 shows 125%.
                Text("${(customZoomScale.floatValue * 100).roundToInt()}%", color = CinemaTextWhite, modifier = Modifier.align(Alignment.TopCenter).padding(24.dp))
            }
            if (showControls.value && !isScreenLocked.value && !isInPipMode.value) {
                PlayerControls(
                    title, subtitle, isSeries, hasNextEpisode, hasPreviousEpisode, onNextEpisode, onPreviousEpisode, translators.isNotEmpty(),
                    isTvMode, exoPlayer, shouldShowPause.value, currentPosition, totalDuration.longValue, currentStream?.quality.orEmpty(),
                    playbackSpeed.floatValue, resizeMode.value, isRemoteActive.value, currentFocusArea.value, selectedTopIndex.intValue,
                    selectedCenterIndex.intValue, selectedBottomIndex.intValue, controlsInteractionKey,
                    onLeave = ::leave, onPip = ::enterPip,
                    onLock = { isScreenLocked.value = true; showControls.value = false; showLockOverlay.value = true },
                    onPanel = { control ->
                        when (control) {
                            BottomControl.QUALITY -> showQualityDialog.value = true
                            BottomControl.SPEED -> showSpeedDialog.value = true
                            BottomControl.TRANSLATOR -> showTranslatorDialog.value = true
                            BottomControl.SUBTITLES -> showSubtitlesDialog.value = true
                            BottomControl.ZOOM_OUT -> zoomBy(-0.1f)
                            BottomControl.ZOOM_IN -> zoomBy(0.1f)
                            BottomControl.RESIZE_MODE -> cycleResizeMode()
                        }
                    }
                )
            }
            if (isScreenLocked.value && showLockOverlay.value) {
                Column(Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(16.dp)).padding(16.dp)
                    .pointerInput(Unit) { HoldUnlockPointerInput(isHoldingUnlock, unlockHoldProgress, isScreenLocked, showLockOverlay, showControls, lockOverlayInteractionKey).invoke(this) },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(progress = { unlockHoldProgress.floatValue }, color = CinemaPrimary, modifier = Modifier.size(56.dp))
                        Icon(Icons.Default.Lock, null, tint = CinemaTextWhite)
                    }
                    Text("Удерживайте, чтобы разблокировать", color = CinemaTextWhite, fontSize = 13.sp)
                }
            }
            PlayerPanels(
                showQualityDialog, showSpeedDialog, showSubtitlesDialog, showTranslatorDialog, cleanStreams, selectedStreamIndex.intValue,
                playbackSpeed, exoPlayer, translators, selectedTranslatorId, availableSubtitles.value,
                selectedSubtitleTrack.value.takeIf { isSubtitlesEnabled.value },
                onStream = ::selectStream, onSubtitle = ::setSubtitle,
                onTranslator = { t ->
                    showTranslatorDialog.value = false
                    onProgressUpdate(exoPlayer.currentPosition, exoPlayer.duration)
                    onTranslatorSelected(t)
                }
            )
            if (showAutoNextCountdown.value) {
                Column(Modifier.align(Alignment.BottomEnd).padding(24.dp).background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(12.dp)).padding(12.dp)) {
                    Text("Следующая серия через $autoNextSeconds", color = CinemaTextWhite)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { showAutoNextCountdown.value = false; onNextEpisode?.invoke() }, content = RezkaPlayerSlots.playNextButtonContent)
                        TextButton(onClick = { isAutoNextDismissed.value = true; showAutoNextCountdown.value = false }, content = RezkaPlayerSlots.cancelButtonText)
                    }
                }
            }
            playerErrorMessage.value?.let { message ->
                Column(Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = 0.8f), RoundedCornerShape(12.dp)).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(message, color = CinemaTextWhite)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Retry replays the last URL tried, which may be a fallback. If no URL has
                        // been played yet, it uses the selected stream's URL.
                        Button(onClick = { play(currentPlayingUrl.value ?: currentStream?.url.orEmpty(), exoPlayer.currentPosition) }, content = RezkaPlayerSlots.retryButtonText)
                        if (!currentStream?.directMp4Url.isNullOrEmpty()) {
                            // Offered only when the selected stream has a direct MP4 URL.
                            OutlinedButton(onClick = { play(currentStream!!.directMp4Url, exoPlayer.currentPosition) }, content = RezkaPlayerSlots.directMp4ButtonText)
                        }
                        TextButton(onClick = onBack, content = RezkaPlayerSlots.backButtonText)
                    }
                }
            }
        }
        // Focus is requested again when the floating, PiP or panel state changes, so D-pad keys
        // return to the player box.
        LaunchedEffect(isFloating.value, isInPipMode.value, anyPanel) { requestPlayerFocus(playerFocusRequester, isFloating, isInPipMode) }
    }
}

/** The top bar, the centre buttons, the seek bar and the bottom buttons; D-pad focus draws a frame. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PlayerControls(
    title: String, subtitle: String?, isSeries: Boolean, hasNext: Boolean, hasPrevious: Boolean,
    onNext: (() -> Unit)?, onPrevious: (() -> Unit)?, hasTranslators: Boolean, showZoomControls: Boolean, exoPlayer: ExoPlayer,
    showPause: Boolean, position: MutableLongState, duration: Long, quality: String, speed: Float, resizeMode: VideoResizeMode,
    isRemoteActive: Boolean, area: PlayerFocusArea, topIndex: Int, centerIndex: Int, bottomIndex: Int, interactionKey: MutableIntState,
    onLeave: () -> Unit, onPip: () -> Unit, onLock: () -> Unit, onPanel: (BottomControl) -> Unit
) {
    // The frame is drawn only while the remote is active and both the area and the index equal the
    // focused ones passed in from shared state.
    fun Modifier.focusFrame(inArea: PlayerFocusArea, index: Int, selected: Int) =
        if (isRemoteActive && area == inArea && index == selected) border(2.dp, CinemaPrimary, RoundedCornerShape(8.dp)) else this
    Column(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)).padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onLeave, modifier = Modifier.focusFrame(PlayerFocusArea.TOP, 0, topIndex)) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = CinemaTextWhite) }
            Column(Modifier.weight(1f)) {
                Text(title, color = CinemaTextWhite, fontSize = 16.sp)
                if (!subtitle.isNullOrBlank()) Text(subtitle, color = CinemaTextWhite.copy(alpha = 0.7f), fontSize = 12.sp)
            }
            IconButton(onClick = onPip, modifier = Modifier.focusFrame(PlayerFocusArea.TOP, 1, topIndex)) { Icon(Icons.Default.PictureInPicture, "Картинка в картинке", tint = CinemaTextWhite) }
            IconButton(onClick = onLock, modifier = Modifier.focusFrame(PlayerFocusArea.TOP, 2, topIndex)) { Icon(Icons.Default.Lock, "Заблокировать", tint = CinemaTextWhite) }
        }
        Spacer(Modifier.weight(1f))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // For a series, play/pause sits at index 1 between previous (0) and next (2).
            // Otherwise it is at 0.
            val centerOffset = if (isSeries) 1 else 0
            if (isSeries) IconButton(onClick = { onPrevious?.invoke() }, enabled = hasPrevious, modifier = Modifier.focusFrame(PlayerFocusArea.MAIN, 0, centerIndex)) {
                Icon(Icons.Default.SkipPrevious, "Предыдущая серия", tint = CinemaTextWhite)
            }
            // Bumping the counter restarts the hide-controls timer after a tap.
            IconButton(
                onClick = { if (showPause) exoPlayer.pause() else exoPlayer.play(); interactionKey.intValue++ },
                modifier = Modifier.size(64.dp).focusFrame(PlayerFocusArea.MAIN, centerOffset, centerIndex)
            ) {
                Icon(if (showPause) Icons.Default.Pause else Icons.Default.PlayArrow, if (showPause) "Пауза" else "Воспроизвести", tint = CinemaTextWhite, modifier = Modifier.size(48.dp))
            }
            if (isSeries) IconButton(onClick = { onNext?.invoke() }, enabled = hasNext, modifier = Modifier.focusFrame(PlayerFocusArea.MAIN, 2, centerIndex)) {
                Icon(Icons.Default.SkipNext, "Следующая серия", tint = CinemaTextWhite)
            }
        }
        Spacer(Modifier.weight(1f))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(formatTime(position.longValue), color = CinemaTextWhite, fontSize = 12.sp)
            // The duration is floored at 1 so the range is never empty: while it is 0 or unknown,
            // the range is 0..1 and the value is clamped into it. Dragging moves only the shown
            // position, and the seek happens once the drag finishes.
            Slider(
                value = position.longValue.toFloat().coerceIn(0f, duration.coerceAtLeast(1L).toFloat()),
                onValueChange = { position.longValue = it.toLong(); interactionKey.intValue++ },
                onValueChangeFinished = { exoPlayer.seekTo(position.longValue) },
                valueRange = 0f..duration.coerceAtLeast(1L).toFloat(),
                thumb = RezkaPlayerSlots.seekBarThumb, track = RezkaPlayerSlots.seekBarTrack,
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp)
            )
            Text(formatTime(duration), color = CinemaTextWhite, fontSize = 12.sp)
        }
        // The order here defines the bottom focus indices. Without voice-overs or zoom, resize
        // mode is index 3; with both, it is 6.
        val buttons = buildList {
            add(BottomControl.QUALITY to quality)
            // The float prints as is, so normal speed reads "1.0x".
            add(BottomControl.SPEED to "${speed}x")
            if (hasTranslators) add(BottomControl.TRANSLATOR to "Озвучка")
            add(BottomControl.SUBTITLES to "Субтитры")
            if (showZoomControls) {
                add(BottomControl.ZOOM_OUT to "−")
                add(BottomControl.ZOOM_IN to "+")
            }
            add(BottomControl.RESIZE_MODE to resizeMode.shortLabel)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            buttons.forEachIndexed { index, (control, label) ->
                TextButton(onClick = { onPanel(control) }, modifier = Modifier.focusFrame(PlayerFocusArea.BOTTOM, index, bottomIndex)) { Text(label, color = CinemaTextWhite) }
            }
        }
    }
}

/** The quality, speed, voice-over and subtitle choices, one panel at a time over the video. */
@Composable
private fun PlayerPanels(
    showQuality: MutableState<Boolean>, showSpeed: MutableState<Boolean>, showSubtitles: MutableState<Boolean>, showTranslator: MutableState<Boolean>,
    streams: List<StreamUrl>, streamIndex: Int, speed: MutableFloatState, exoPlayer: ExoPlayer, translators: List<Translator>,
    translatorId: String?, subtitles: List<SubtitleTrack>, subtitle: SubtitleTrack?,
    onStream: (Int) -> Unit, onSubtitle: (SubtitleTrack?) -> Unit, onTranslator: (Translator) -> Unit
) {
    // The first open flag in this order wins, so at most one panel is drawn. With none open,
    // nothing is drawn.
    val open = listOf(showQuality, showSpeed, showSubtitles, showTranslator).firstOrNull { it.value } ?: return
    // Tapping the dimmed backdrop closes the open panel.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).clickable { open.value = false }, contentAlignment = Alignment.Center) {
        Column(Modifier.width(280.dp).background(Color(0xFF1E1E24), RoundedCornerShape(12.dp)).padding(12.dp).verticalScroll(rememberScrollState())) {
            // Matched against the state objects themselves. Subtitles is the case left over.
            when (open) {
                showQuality -> {
                    RezkaPlayerSlots.qualityPanelTitle()
                    streams.forEachIndexed { i, s -> Choice(s.quality, i == streamIndex) { onStream(i) } }
                }
                showSpeed -> {
                    RezkaPlayerSlots.speedPanelTitle()
                    // A speed choice sets both the shared state and the player, then closes the
                    // panel.
                    PLAYBACK_SPEEDS.forEach { s ->
                        Choice("${s}x", s == speed.floatValue) { speed.floatValue = s; exoPlayer.setPlaybackSpeed(s); showSpeed.value = false }
                    }
                }
                showTranslator -> {
                    RezkaPlayerSlots.translatorPanelTitle()
                    translators.forEach { t -> Choice(t.name, t.id == translatorId) { onTranslator(t) } }
                }
                else -> {
                    RezkaPlayerSlots.subtitlesPanelTitle()
                    Choice("Выключены", subtitle == null) { onSubtitle(null) }
                    // A blank label falls back to the language code.
                    subtitles.forEach { t -> Choice(t.label.ifBlank { t.language }, t == subtitle) { onSubtitle(t) } }
                }
            }
            TextButton(onClick = { open.value = false }, content = RezkaPlayerSlots.closeButtonText)
        }
    }
}

/** The speeds that the speed panel and the D-pad offer. */
internal val PLAYBACK_SPEEDS = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)

/**
 * One selectable row, tinted CinemaPrimary when it is the current choice.
 */
@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) =
    Text(label, color = if (selected) CinemaPrimary else CinemaTextWhite, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(10.dp))

/**
 * Starts [streamUrl] with the stream's subtitles, at [positionMs] (at [startPositionMs] before the
 * first play has started), keeping the speed, the subtitle choice and play or pause.
 */
internal fun playStreamUrl(
    streamUrl: String, positionMs: Long, startPositionMs: Long, exoPlayer: ExoPlayer,
    currentPlayingUrl: MutableState<String?>, playerErrorMessage: MutableState<String?>,
    hasInitialPlayStarted: MutableState<Boolean>, availableSubtitles: State<List<SubtitleTrack>>,
    title: String?, subtitle: String?, isSubtitlesEnabled: MutableState<Boolean>,
    selectedSubtitleTrack: MutableState<SubtitleTrack?>, currentPosition: MutableLongState,
    playbackSpeed: MutableFloatState, isPlayWhenReady: MutableState<Boolean>,
) {
    // Stored first so retry knows which URL is in use. Any earlier error panel is cleared.
    currentPlayingUrl.value = streamUrl
    playerErrorMessage.value = null
    // Every subtitle of the current stream is attached as WebVTT. Which one shows is decided later
    // by track selection.
    val subtitleConfigurations = availableSubtitles.value.map {
        MediaItem.SubtitleConfiguration.Builder(Uri.parse(it.url)).setMimeType(MimeTypes.TEXT_VTT).setLanguage(it.language).setLabel(it.label).build()
    }
    val item = MediaItem.Builder().setUri(streamUrl).setSubtitleConfigurations(subtitleConfigurations)
        .setMediaMetadata(MediaMetadata.Builder().setTitle(title).setSubtitle(subtitle).build()).build()
    // Before the first play has started, the start is never below the saved position: with
    // startPositionMs 60000, a call at 0 starts at 60000. After that, positionMs is used as given.
    val start = if (hasInitialPlayStarted.value) positionMs else maxOf(positionMs, startPositionMs)
    // Read first: the player reports its state to the listener within prepare().
    val playWhenReady = isPlayWhenReady.value
    exoPlayer.setMediaItem(item, start)
    // Set at once, so the seek bar does not show the old position until the next poll.
    currentPosition.longValue = start
    exoPlayer.playWhenReady = playWhenReady
    exoPlayer.prepare()
    // Speed and subtitle selection are applied again after prepare, so the new media item keeps
    // them.
    exoPlayer.setPlaybackSpeed(playbackSpeed.floatValue)
    applySubtitleTrack(exoPlayer, selectedSubtitleTrack.value, isSubtitlesEnabled.value)
}

/** Shows [track]'s language of subtitles, or none. */
internal fun applySubtitleTrack(exoPlayer: ExoPlayer, track: SubtitleTrack?, isEnabled: Boolean) {
    // Text tracks are disabled when subtitles are off or no track is given. Otherwise the player
    // prefers text in the track's language.
    exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !isEnabled || track == null)
        .setPreferredTextLanguage(track?.language)
        .build()
}

private fun formatTime(ms: Long): String {
    // Negative times show as 0:00. For example, 3725000 ms is 3725 s and shows 1:02:05, while
    // 59000 ms shows 0:59.
    val s = ms.coerceAtLeast(0) / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/**
 * Walks down the chain of base contexts and returns null if it ends without reaching an Activity.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

// State accessors that the gesture and unlock pieces use.
internal fun isScreenLockedValue(state: MutableState<Boolean>) = state.value
internal fun setShowLockOverlayValue(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Sets the key to the given value instead of incrementing it, so a caller must pass a different
 * value to restart the overlay timer.
 */
internal fun setLockOverlayKey(state: MutableIntState, value: Int) { state.intValue = value }
internal fun lockOverlayKeyValue(state: MutableIntState) = state.intValue
internal fun setHoldingUnlock(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setUnlockHoldProgress(state: MutableFloatState, value: Float) { state.floatValue = value }
internal fun setScreenLocked(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setShowControls(state: MutableState<Boolean>, value: Boolean) { state.value = value }
