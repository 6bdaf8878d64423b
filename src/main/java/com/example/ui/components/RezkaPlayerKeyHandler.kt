/*
 * Turns remote-control and keyboard key-down events into player actions by reading and writing the
 * Compose state objects passed in from the player screen, so the screen redraws from those states.
 * Each event runs through a fixed order of checks. Volume keys are passed on, and media keys act
 * at once. A locked screen swallows the remaining keys, and an open dialog takes the D-pad before
 * the focused control row does. When none of those apply, the current focus area (MAIN, TOP or
 * BOTTOM) decides what the arrows and Enter do. Seeks also set a seek side and a running seconds
 * counter, and a coroutine on the given scope clears both after 1.5 s. Returning true consumes the
 * event. Returning false leaves it for other handlers.
 */
package com.example.ui.components

import android.app.Activity
import android.app.PictureInPictureParams
import android.os.Build
import android.util.Rational
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer
import com.example.data.StreamUrl
import com.example.data.SubtitleTrack
import com.example.data.Translator
import com.example.ui.haptics.HapticEngine
import com.example.ui.haptics.HapticType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Handles all TV remote / D-pad key events for [RezkaPlayer].
 *
 * @param exoPlayer       The Media3 player — used for seek / play / pause.
 * @param isSeries        Whether the current item is a TV series.
 * @param hasNextEpisode  Whether there is a next episode available.
 * @param onNextEpisode   Callback to navigate to the next episode.
 * @param hasPreviousEpisode Whether there is a previous episode.
 * @param onPreviousEpisode  Callback to navigate to the previous episode.
 * @param cleanStreams     Available quality-stream URLs.
 * @param scope           Coroutine scope for the seek indicator reset.
 * @param onBack          Leaves the player.
 * @param activity        Current Activity (for PiP entry).
 * @param onProgressUpdate Reports the playback position and duration.
 * @param translators     Available translators (may be empty).
 * @param performZoomOut  Zoom-out action.
 * @param performZoomIn   Zoom-in action.
 * @param cycleResizeMode Cycles the video resize mode.
 */
internal class RezkaPlayerKeyHandler(
    // Player
    private val exoPlayer: ExoPlayer,

    // Metadata
    private val isSeries: Boolean,
    private val hasNextEpisode: Boolean,
    private val onNextEpisode: (() -> Unit)?,
    private val hasPreviousEpisode: Boolean,
    private val onPreviousEpisode: (() -> Unit)?,
    private val cleanStreams: List<StreamUrl>,
    private val scope: CoroutineScope,

    // Callbacks
    private val onBack: () -> Unit,

    // Player functions
    private val activity: Activity?,
    private val onProgressUpdate: (currentMs: Long, totalMs: Long) -> Unit,
    private val translators: List<Translator>,
    private val performZoomOut: () -> Unit,
    private val performZoomIn: () -> Unit,
    private val cycleResizeMode: () -> Unit,

    // All shared state passed through
    private val isRemoteActive: MutableState<Boolean>,
    private val shouldShowPause: State<Boolean>,
    private val isPlayWhenReady: MutableState<Boolean>,
    private val isScreenLocked: MutableState<Boolean>,
    private val showControls: MutableState<Boolean>,
    private val controlsInteractionKey: MutableIntState,
    private val showLockOverlay: MutableState<Boolean>,
    private val lockOverlayInteractionKey: MutableIntState,
    private val showQualityDialog: MutableState<Boolean>,
    private val selectedStreamIndex: MutableIntState,
    private val preferredQualityName: MutableState<String>,
    private val startPositionMs: Long,
    private val currentPlayingUrl: MutableState<String?>,
    private val playerErrorMessage: MutableState<String?>,
    private val hasInitialPlayStarted: MutableState<Boolean>,
    private val availableSubtitles: State<List<SubtitleTrack>>,
    private val title: String,
    private val subtitle: String?,
    private val isSubtitlesEnabled: MutableState<Boolean>,
    private val selectedSubtitleTrack: MutableState<SubtitleTrack?>,
    private val currentPosition: MutableLongState,
    private val playbackSpeed: MutableFloatState,
    private val currentFocusArea: MutableState<PlayerFocusArea>,
    private val showSpeedDialog: MutableState<Boolean>,
    private val showSubtitlesDialog: MutableState<Boolean>,
    private val showTranslatorDialog: MutableState<Boolean>,
    private val selectedCenterIndex: MutableIntState,
    private val activeSeekSide: MutableState<SeekSide?>,
    private val accumulatedSeekSeconds: MutableIntState,
    private val selectedTopIndex: MutableIntState,
    private val selectedBottomIndex: MutableIntState,
    private val isFloating: MutableState<Boolean>,
    private val showZoomControls: Boolean
) : (KeyEvent) -> Boolean {

    // Called by Compose for each key event. Every path ends in an explicit return, so the Boolean
    // result is always set by the branch that handled the key. Because the checks run in order,
    // the same key can mean different things: a D-pad press moves a dialog selection while a
    // dialog is open, but a focus or seek action otherwise.
    override fun invoke(keyEvent: KeyEvent): Boolean {
            // The platform event is used to read the raw Android key code, because every branch
            // below compares against android.view.KeyEvent constants.
            val nativeEvent = keyEvent.nativeKeyEvent
            val isDown = keyEvent.type == KeyEventType.KeyDown

            // Key-up events are never acted on and stay unconsumed. Auto-repeat from a held key
            // still arrives as key-down, so holding a D-pad arrow repeats its action, for example
            // one 10 s seek per repeat.
            if (!isDown) {
                return false
            }

            val keyCode = nativeEvent.keyCode

            // ─── 0. Auto-activate remote mode on any D-pad input ─────────────
            if (keyCode in listOf(
                    android.view.KeyEvent.KEYCODE_DPAD_LEFT,
                    android.view.KeyEvent.KEYCODE_DPAD_RIGHT,
                    android.view.KeyEvent.KEYCODE_DPAD_UP,
                    android.view.KeyEvent.KEYCODE_DPAD_DOWN,
                    android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                    android.view.KeyEvent.KEYCODE_ENTER,
                    android.view.KeyEvent.KEYCODE_NUMPAD_ENTER
                )
            ) {
                // Any D-pad or Enter press switches remote mode on. Nothing in this handler
                // switches it back off, so one press is enough to keep it on.
                if (!isRemoteActive.value) isRemoteActive.value = true
            }

            // ─── 1. Volume keys — ALWAYS pass through to OS ────────────────
            when (keyCode) {
                // Volume keys are checked before the lock check, so they keep working while the
                // screen is locked. Returning false lets the system change the volume.
                android.view.KeyEvent.KEYCODE_VOLUME_UP,
                android.view.KeyEvent.KEYCODE_VOLUME_DOWN,
                android.view.KeyEvent.KEYCODE_VOLUME_MUTE -> {
                    return false
                }
            }

            // ─── 1.5. Explicit Media Remote Controls (Play/Pause Support) ──────
            when (keyCode) {
                // These keys are handled before the lock, dialog and focus-area checks, so they
                // work the same way everywhere. Each one returns true. SPACE, HEADSETHOOK and
                // MEDIA_PLAY_PAUSE have no case of their own in the inner when and use its
                // play/pause toggle.
                android.view.KeyEvent.KEYCODE_SPACE,
                android.view.KeyEvent.KEYCODE_HEADSETHOOK,
                android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                android.view.KeyEvent.KEYCODE_MEDIA_PLAY,
                android.view.KeyEvent.KEYCODE_MEDIA_PAUSE,
                android.view.KeyEvent.KEYCODE_MEDIA_STOP,
                android.view.KeyEvent.KEYCODE_MEDIA_NEXT,
                android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS,
                android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
                android.view.KeyEvent.KEYCODE_MEDIA_REWIND -> {
                    // Each explicit play or pause call also writes isPlayWhenReady, so the shared
                    // state matches the command that was just sent to the player.
                    when (keyCode) {
                        android.view.KeyEvent.KEYCODE_MEDIA_PLAY -> {
                            exoPlayer.play()
                            isPlayWhenReady.value = true
                        }
                        android.view.KeyEvent.KEYCODE_MEDIA_PAUSE,
                        android.view.KeyEvent.KEYCODE_MEDIA_STOP -> {
                            exoPlayer.pause()
                            isPlayWhenReady.value = false
                        }
                        android.view.KeyEvent.KEYCODE_MEDIA_NEXT -> {
                            // A series with a next episode changes episode. Otherwise NEXT acts as
                            // a 10 s forward seek, capped at the duration once it is known.
                            if (isSeries && hasNextEpisode && onNextEpisode != null) {
                                onNextEpisode.invoke()
                            } else {
                                val currentPos = exoPlayer.currentPosition
                                val maxDur = exoPlayer.duration.let { if (it > 0L) it else Long.MAX_VALUE }
                                exoPlayer.seekTo((currentPos + 10000L).coerceAtMost(maxDur))
                            }
                        }
                        android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                            if (isSeries && hasPreviousEpisode && onPreviousEpisode != null) {
                                onPreviousEpisode.invoke()
                            } else {
                                val currentPos = exoPlayer.currentPosition
                                // The backward seek is clamped at zero, so a press at 4000 ms
                                // lands at 0 rather than at -6000 ms.
                                exoPlayer.seekTo((currentPos - 10000L).coerceAtLeast(0L))
                            }
                        }
                        android.view.KeyEvent.KEYCODE_MEDIA_REWIND -> {
                            val currentPos = exoPlayer.currentPosition
                            exoPlayer.seekTo((currentPos - 10000L).coerceAtLeast(0L))
                        }
                        android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                            val currentPos = exoPlayer.currentPosition
                            // A duration the player does not know yet is negative; the forward
                            // seek is then left uncapped.
                            val maxDur = exoPlayer.duration.let { if (it > 0L) it else Long.MAX_VALUE }
                            exoPlayer.seekTo((currentPos + 10000L).coerceAtMost(maxDur))
                        }
                        else -> {
                            // shouldShowPause decides the direction of the toggle. When it is true
                            // the player is paused; otherwise play is started. isPlayWhenReady is
                            // written either way.
                            if (shouldShowPause.value) {
                                exoPlayer.pause()
                                isPlayWhenReady.value = false
                            } else {
                                exoPlayer.play()
                                isPlayWhenReady.value = true
                            }
                        }
                    }
                    // Media keys act even while locked; controls only appear when unlocked
                    if (!isScreenLocked.value) {
                        showControls.value = true
                        // The counter is bumped on top of setting showControls. That way anything
                        // observing it sees a new value on each press, even when showControls was
                        // already true and writing it again changes nothing.
                        controlsInteractionKey.intValue++
                    }
                    return true
                }
            }

            // ─── 2. Lock overlay is active → intercept but do not act ──────
            if (isScreenLocked.value) {
                // While locked, every key that got past the volume and media checks is consumed
                // without acting. The overlay is shown and its counter bumped, so repeated presses
                // keep producing a fresh value. Nothing in this handler clears the lock.
                showLockOverlay.value = true
                lockOverlayInteractionKey.intValue++
                return true
            }

            // ─── 3. Quality selection dialog is visible ────────────────────
            if (showQualityDialog.value) {
                // While the quality dialog is open, only UP, DOWN, the Enter keys and BACK are
                // handled. Any other key returns false and is left unconsumed.
                when (nativeEvent.keyCode) {
                    android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                        // UP moves toward index 0 and stops there. For example, from index 0 it
                        // stays at 0, and from index 3 it moves to 2.
                        selectedStreamIndex.intValue = (selectedStreamIndex.intValue - 1).coerceAtLeast(0)
                        return true
                    }

                    android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // DOWN stops at the last stream. With an empty stream list, lastIndex is
                        // -1, which is raised to 0, so the index stays at 0 instead of going
                        // negative.
                        selectedStreamIndex.intValue = (selectedStreamIndex.intValue + 1)
                            .coerceAtMost(cleanStreams.lastIndex.coerceAtLeast(0))
                        return true
                    }

                    android.view.KeyEvent.KEYCODE_ENTER,
                    android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                    android.view.KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                        // The range check covers an empty list and an index left over from an
                        // earlier stream list; in either case no stream switch happens.
                        if (selectedStreamIndex.intValue in cleanStreams.indices) {
                            val selected = cleanStreams[selectedStreamIndex.intValue]
                            // The chosen quality name is stored before the switch. The player's
                            // current position and the shared playback and subtitle states are
                            // then handed to playStreamUrl.
                            preferredQualityName.value = selected.quality
                            playStreamUrl(
                                selected.url,
                                exoPlayer.currentPosition,
                                startPositionMs,
                                exoPlayer, currentPlayingUrl, playerErrorMessage,
                                hasInitialPlayStarted,
                                availableSubtitles, title, subtitle,
                                isSubtitlesEnabled, selectedSubtitleTrack,
                                currentPosition, playbackSpeed, isPlayWhenReady
                            )
                        }
                        // The dialog closes and focus goes to BOTTOM whether or not a stream was
                        // actually chosen.
                        showQualityDialog.value = false
                        currentFocusArea.value = PlayerFocusArea.BOTTOM
                        return true
                    }

                    android.view.KeyEvent.KEYCODE_BACK -> {
                        // BACK closes the dialog without changing the stream or moving focus, so
                        // the focus area stays as it was.
                        showQualityDialog.value = false
                        return true
                    }

                    else -> return false
                }
            }

            // ─── 4. Speed selection dialog is visible ──────────────────────
            if (showSpeedDialog.value) {
                // The selection in this dialog is not a separate index. It is found each time by
                // looking up the current playback speed in PLAYBACK_SPEEDS.
                val speeds = PLAYBACK_SPEEDS
                // indexOf returns -1 when the current speed is not in the list, and the code then
                // treats the position as index 2. From that fallback, UP selects index 1, and DOWN
                // selects index 3 or the last index if that is smaller.
                val currentIndex = speeds.indexOf(playbackSpeed.value).takeIf { it >= 0 } ?: 2
                when (nativeEvent.keyCode) {
                    android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                        // The speed changes as the selection moves: both the shared state and the
                        // player are updated on each UP or DOWN. Enter only closes the dialog.
                        val newIndex = (currentIndex - 1).coerceAtLeast(0)
                        val newSpeed = speeds[newIndex]
                        playbackSpeed.value = newSpeed
                        exoPlayer.setPlaybackSpeed(newSpeed)
                        return true
                    }

                    android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // DOWN is clamped to the list's last index, so repeated presses settle on
                        // the final entry.
                        val newIndex = (currentIndex + 1).coerceAtMost(speeds.lastIndex)
                        val newSpeed = speeds[newIndex]
                        playbackSpeed.value = newSpeed
                        exoPlayer.setPlaybackSpeed(newSpeed)
                        return true
                    }

                    android.view.KeyEvent.KEYCODE_ENTER,
                    android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                    android.view.KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                        // The speed has already been applied, so confirming only closes the dialog
                        // and returns focus to BOTTOM.
                        showSpeedDialog.value = false
                        currentFocusArea.value = PlayerFocusArea.BOTTOM
                        return true
                    }

                    android.view.KeyEvent.KEYCODE_BACK -> {
                        // BACK keeps whatever speed was last applied by UP or DOWN; it only closes
                        // the dialog.
                        showSpeedDialog.value = false
                        return true
                    }

                    else -> return false
                }
            }

            // ─── 5. Subtitle selection dialog is visible ───────────────────
            if (showSubtitlesDialog.value) {
                // Only closing keys are handled here. D-pad movement returns false and is left
                // unconsumed for other handlers.
                when (nativeEvent.keyCode) {
                    android.view.KeyEvent.KEYCODE_BACK,
                    android.view.KeyEvent.KEYCODE_ENTER,
                    android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                    android.view.KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                        // BACK and the Enter keys act the same way: the dialog closes and focus
                        // returns to BOTTOM.
                        showSubtitlesDialog.value = false
                        currentFocusArea.value = PlayerFocusArea.BOTTOM
                        return true
                    }

                    else -> return false
                }
            }

            // ─── 6. Translator selection dialog is visible ─────────────────
            if (showTranslatorDialog.value) {
                // Like the subtitle dialog, this dialog only handles its closing keys, and
                // everything else is passed on unconsumed.
                when (nativeEvent.keyCode) {
                    android.view.KeyEvent.KEYCODE_BACK,
                    android.view.KeyEvent.KEYCODE_ENTER,
                    android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                    android.view.KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                        // Closing moves focus to BOTTOM, where the translator button sits among
                        // the bottom controls.
                        showTranslatorDialog.value = false
                        currentFocusArea.value = PlayerFocusArea.BOTTOM
                        return true
                    }

                    else -> return false
                }
            }

            // ─── 7. Main key handling (by current focus area) ──────────────
            return when (currentFocusArea.value) {
                // ─── 7a. MAIN area — center buttons / seeking ──────────────
                PlayerFocusArea.MAIN -> {
                    // In MAIN, left and right either move between the center buttons or seek,
                    // depending on whether controls are shown and whether the item is a series.
                    when (nativeEvent.keyCode) {
                        // With controls hidden, LEFT always seeks. With controls shown, it seeks
                        // only for a movie or when a series is already on its leftmost center
                        // slot.
                        android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                            if (showControls.value) {
                                // The counter is bumped before deciding between moving focus and
                                // seeking, so both outcomes count as an interaction.
                                controlsInteractionKey.intValue++
                                if (isSeries) {
                                    // A series has center slots 0, 1 and 2, which the Enter branch
                                    // below treats as previous episode, play/pause and next
                                    // episode. LEFT steps down through them before it starts
                                    // seeking.
                                    if (selectedCenterIndex.intValue > 0) {
                                        // Move focus to the previous center button
                                        selectedCenterIndex.intValue--
                                    } else {
                                        // Already at leftmost slot — seek back 10s
                                        val currentPos = exoPlayer.currentPosition
                                        // The rewind is clamped at zero. For example, at 7000 ms
                                        // the target is 0, not -3000 ms.
                                        val clamped = (currentPos - 10_000L).coerceAtLeast(0L)
                                        exoPlayer.seekTo(clamped)
                                        // currentPosition is set to the seek target right away, so
                                        // the shared position shows the new value without waiting
                                        // for the player to report it.
                                        currentPosition.longValue = clamped
                                        activeSeekSide.value = SeekSide.LEFT
                                        // The counter grows by 10 per seek and stops at 180. For
                                        // example, two quick presses show 20, and eighteen or more
                                        // presses show 180.
                                        accumulatedSeekSeconds.intValue =
                                            (accumulatedSeekSeconds.intValue + 10).coerceAtMost(180)
                                        // Each seek launches its own reset coroutine. After 1500
                                        // ms it zeroes the counter and clears the seek side.
                                        scope.launch {
                                            delay(1500)
                                            accumulatedSeekSeconds.intValue = 0
                                            activeSeekSide.value = null
                                        }
                                    }
                                } else {
                                    // Movie: seek back 10s
                                    val currentPos = exoPlayer.currentPosition
                                    // For a movie there is no center-button navigation, so LEFT
                                    // with controls shown always rewinds 10 s.
                                    val clamped = (currentPos - 10_000L).coerceAtLeast(0L)
                                    exoPlayer.seekTo(clamped)
                                    currentPosition.longValue = clamped
                                    activeSeekSide.value = SeekSide.LEFT
                                    accumulatedSeekSeconds.intValue =
                                        (accumulatedSeekSeconds.intValue + 10).coerceAtMost(180)
                                    scope.launch {
                                        delay(1500)
                                        accumulatedSeekSeconds.intValue = 0
                                        activeSeekSide.value = null
                                    }
                                }
                                return true
                            } else {
                                // Controls hidden — rewind 10 seconds
                                val currentPos = exoPlayer.currentPosition
                                // With controls hidden, the rewind happens at once and the
                                // controls are also brought up.
                                val clamped = (currentPos - 10_000L).coerceAtLeast(0L)
                                exoPlayer.seekTo(clamped)
                                currentPosition.longValue = clamped
                                activeSeekSide.value = SeekSide.LEFT
                                accumulatedSeekSeconds.intValue =
                                    (accumulatedSeekSeconds.intValue + 10).coerceAtMost(180)
                                // This path also sets showControls to true, so a seek made with
                                // hidden controls makes them visible.
                                controlsInteractionKey.intValue++
                                showControls.value = true
                                scope.launch {
                                    delay(1500)
                                    accumulatedSeekSeconds.intValue = 0
                                    activeSeekSide.value = null
                                }
                                return true
                            }
                        }

                        // RIGHT mirrors LEFT: it moves the series center focus up to slot 2, and
                        // seeks forward otherwise.
                        android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            if (showControls.value) {
                                controlsInteractionKey.intValue++
                                if (isSeries) {
                                    // Slot 2 is the rightmost center slot; only from there does
                                    // RIGHT start seeking.
                                    if (selectedCenterIndex.intValue < 2) {
                                        // Move focus to the next center button
                                        selectedCenterIndex.intValue++
                                    } else {
                                        // Already at rightmost slot — seek forward 10s
                                        val maxDur = exoPlayer.duration.let { if (it > 0L) it else Long.MAX_VALUE }
                                        val currentPos = exoPlayer.currentPosition
                                        // The forward target is capped at a known duration. For
                                        // example, with a 60000 ms duration and the position at
                                        // 55000 ms, the target is 60000 ms.
                                        val clamped = (currentPos + 10_000L).coerceAtMost(maxDur)
                                        exoPlayer.seekTo(clamped)
                                        currentPosition.longValue = clamped
                                        activeSeekSide.value = SeekSide.RIGHT
                                        accumulatedSeekSeconds.intValue =
                                            (accumulatedSeekSeconds.intValue + 10).coerceAtMost(180)
                                        scope.launch {
                                            delay(1500)
                                            accumulatedSeekSeconds.intValue = 0
                                            activeSeekSide.value = null
                                        }
                                    }
                                } else {
                                    // Movie: seek forward 10s
                                    val maxDur = exoPlayer.duration.let { if (it > 0L) it else Long.MAX_VALUE }
                                    val currentPos = exoPlayer.currentPosition
                                    // For a movie, RIGHT with controls shown always fast-forwards
                                    // 10 s, capped as above.
                                    val clamped = (currentPos + 10_000L).coerceAtMost(maxDur)
                                    exoPlayer.seekTo(clamped)
                                    currentPosition.longValue = clamped
                                    activeSeekSide.value = SeekSide.RIGHT
                                    accumulatedSeekSeconds.intValue =
                                        (accumulatedSeekSeconds.intValue + 10).coerceAtMost(180)
                                    scope.launch {
                                        delay(1500)
                                        accumulatedSeekSeconds.intValue = 0
                                        activeSeekSide.value = null
                                    }
                                }
                                return true
                            } else {
                                // Controls hidden — fast-forward 10 seconds
                                val maxDur = exoPlayer.duration.let { if (it > 0L) it else Long.MAX_VALUE }
                                val currentPos = exoPlayer.currentPosition
                                // With controls hidden, the fast-forward happens at once and the
                                // controls are brought up as well.
                                val clamped = (currentPos + 10_000L).coerceAtMost(maxDur)
                                exoPlayer.seekTo(clamped)
                                currentPosition.longValue = clamped
                                activeSeekSide.value = SeekSide.RIGHT
                                accumulatedSeekSeconds.intValue =
                                    (accumulatedSeekSeconds.intValue + 10).coerceAtMost(180)
                                controlsInteractionKey.intValue++
                                showControls.value = true
                                scope.launch {
                                    delay(1500)
                                    accumulatedSeekSeconds.intValue = 0
                                    activeSeekSide.value = null
                                }
                                return true
                            }
                        }

                        android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                            // Going up always selects top slot 1, which the TOP Enter branch
                            // treats as picture-in-picture, rather than remembering the earlier
                            // top selection.
                            currentFocusArea.value = PlayerFocusArea.TOP
                            selectedTopIndex.intValue = 1
                            showControls.value = true
                            controlsInteractionKey.intValue++
                            return true
                        }

                        android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                            // Going down always starts at the first bottom button, whatever was
                            // selected before.
                            currentFocusArea.value = PlayerFocusArea.BOTTOM
                            selectedBottomIndex.intValue = 0 // Quality
                            showControls.value = true
                            controlsInteractionKey.intValue++
                            return true
                        }

                        android.view.KeyEvent.KEYCODE_ENTER,
                        android.view.KeyEvent.KEYCODE_NUMPAD_ENTER,
                        android.view.KeyEvent.KEYCODE_DPAD_CENTER -> {
                            // The Enter keys bump the counter in both cases: when they only toggle
                            // playback with controls hidden, and when they activate a center
                            // button.
                            controlsInteractionKey.intValue++
                            if (!showControls.value) {
                                // Controls hidden — just toggle play/pause directly
                                if (shouldShowPause.value) {
                                    // With controls hidden, Enter does not activate the focused
                                    // button. It toggles play/pause, shows the controls and resets
                                    // the center focus.
                                    exoPlayer.pause()
                                    isPlayWhenReady.value = false
                                } else {
                                    exoPlayer.play()
                                    isPlayWhenReady.value = true
                                }
                                showControls.value = true
                                currentFocusArea.value = PlayerFocusArea.MAIN
                                // The center focus resets to slot 1 (play/pause) for a series and
                                // to slot 0 for a movie, so the first visible focus is on
                                // play/pause.
                                selectedCenterIndex.intValue = if (isSeries) 1 else 0
                                return true
                            }
                            // Execute based on selected button
                            if (isSeries) {
                                // For a series, the focused slot picks the action. A slot outside
                                // 0 to 2 does nothing but is still reported as consumed.
                                when (selectedCenterIndex.intValue) {
                                    0 -> {
                                        // When there is no previous episode, Enter on slot 0 does
                                        // nothing. Focus is moved back to the center slot before
                                        // the episode callback runs.
                                        if (hasPreviousEpisode) {
                                            selectedCenterIndex.intValue = 1
                                            onPreviousEpisode?.invoke()
                                        }
                                    }

                                    1 -> {
                                        // Slot 1 toggles playback the same way the media
                                        // play/pause key does, based on shouldShowPause.
                                        if (shouldShowPause.value) {
                                            exoPlayer.pause()
                                            isPlayWhenReady.value = false
                                        } else {
                                            exoPlayer.play()
                                            isPlayWhenReady.value = true
                                        }
                                    }

                                    2 -> {
                                        // Enter on slot 2 acts only when a next episode exists;
                                        // focus returns to slot 1 before onNextEpisode is called.
                                        if (hasNextEpisode) {
                                            selectedCenterIndex.intValue = 1
                                            onNextEpisode?.invoke()
                                        }
                                    }
                                }
                            } else {
                                // A movie has a single center button, so Enter toggles playback
                                // whatever the center index holds.
                                if (shouldShowPause.value) {
                                    exoPlayer.pause()
                                    isPlayWhenReady.value = false
                                } else {
                                    exoPlayer.play()
                                    isPlayWhenReady.value = true
                                }
                            }
                            return true
                        }

                        android.view.KeyEvent.KEYCODE_SPACE,
                        android.view.KeyEvent.KEYCODE_HEADSETHOOK,
                        android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                            if (shouldShowPause.value) {
                                exoPlayer.pause()
                                isPlayWhenReady.value = false
                            } else {
                                exoPlayer.play()
                                isPlayWhenReady.value = true
                            }
                            showControls.value = true
                            controlsInteractionKey.intValue++
                            return true
                        }

                        android.view.KeyEvent.KEYCODE_MEDIA_PLAY -> {
                            exoPlayer.play()
                            isPlayWhenReady.value = true
                            showControls.value = true
                            controlsInteractionKey.intValue++
                            return true
                        }

                        android.view.KeyEvent.KEYCODE_MEDIA_PAUSE,
                        android.view.KeyEvent.KEYCODE_MEDIA_STOP -> {
                            exoPlayer.pause()
                            isPlayWhenReady.value = false
                            showControls.value = true
                            controlsInteractionKey.intValue++
                            return true
                        }

                        android.view.KeyEvent.KEYCODE_MEDIA_NEXT -> {
                            if (isSeries && hasNextEpisode && onNextEpisode != null) {
                                onNextEpisode.invoke()
                            } else {
                                val maxDur = exoPlayer.duration.let { if (it > 0L) it else Long.MAX_VALUE }
                                val currentPos = exoPlayer.currentPosition
                                val clamped = (currentPos + 10_000L).coerceAtMost(maxDur)
                                exoPlayer.seekTo(clamped)
                                currentPosition.longValue = clamped
                                activeSeekSide.value = SeekSide.RIGHT
                                accumulatedSeekSeconds.intValue =
                                    (accumulatedSeekSeconds.intValue + 10).coerceAtMost(180)
                                showControls.value = true
                                controlsInteractionKey.intValue++
                                scope.launch {
                                    delay(1500)
                                    accumulatedSeekSeconds.intValue = 0
                                    activeSeekSide.value = null
                                }
                            }
                            return true
                        }

                        android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                            if (isSeries && hasPreviousEpisode && onPreviousEpisode != null) {
                                onPreviousEpisode.invoke()
                            } else {
                                val currentPos = exoPlayer.currentPosition
                                val clamped = (currentPos - 10_000L).coerceAtLeast(0L)
                                exoPlayer.seekTo(clamped)
                                currentPosition.longValue = clamped
                                activeSeekSide.value = SeekSide.LEFT
                                accumulatedSeekSeconds.intValue =
                                    (accumulatedSeekSeconds.intValue + 10).coerceAtMost(180)
                                showControls.value = true
                                controlsInteractionKey.intValue++
                                scope.launch {
                                    delay(1500)
                                    accumulatedSeekSeconds.intValue = 0
                                    activeSeekSide.value = null
                                }
                            }
                            return true
                        }

                        android.view.KeyEvent.KEYCODE_MEDIA_REWIND -> {
                            val currentPos = exoPlayer.currentPosition
                            val clamped = (currentPos - 10_000L).coerceAtLeast(0L)
                            exoPlayer.seekTo(clamped)
                            currentPosition.longValue = clamped
                            activeSeekSide.value = SeekSide.LEFT
                            accumulatedSeekSeconds.intValue =
                                (accumulatedSeekSeconds.intValue + 10).coerceAtMost(180)
                            showControls.value = true
                            controlsInteractionKey.intValue++
                            scope.launch {
                                delay(1500)
                                accumulatedSeekSeconds.intValue = 0
                                activeSeekSide.value = null
                            }
                            return true
                        }

                        android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                            val maxDur = exoPlayer.duration.let { if (it > 0L) it else Long.MAX_VALUE }
                            val currentPos = exoPlayer.currentPosition
                            val clamped = (currentPos + 10_000L).coerceAtMost(maxDur)
                            exoPlayer.seekTo(clamped)
                            currentPosition.longValue = clamped
                            activeSeekSide.value = SeekSide.RIGHT
                            accumulatedSeekSeconds.intValue =
                                (accumulatedSeekSeconds.intValue + 10).coerceAtMost(180)
                            showControls.value = true
                            controlsInteractionKey.intValue++
                            scope.launch {
                                delay(1500)
                                accumulatedSeekSeconds.intValue = 0
                                activeSeekSide.value = null
                            }
                            return true
                        }

                        android.view.KeyEvent.KEYCODE_BACK -> {
                            onBack()
                            return true
                        }

                        else -> return false
                    }
                }

                // ─── 7b. TOP area — PiP / Lock / Back ──────────────────────
                PlayerFocusArea.TOP -> {
                    // Any key in the TOP area shows the controls and bumps the counter, including
                    // keys that end up returning false below.
                    showControls.value = true
                    controlsInteractionKey.intValue++
                    when (nativeEvent.keyCode) {
                        android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                            // Top slots run from 0 to 2, and LEFT stops at slot 0.
                            selectedTopIndex.intValue = (selectedTopIndex.intValue - 1).coerceAtLeast(0)
                            return true
                        }

                        android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            // RIGHT stops at slot 2, the highest slot the Enter branch handles.
                            selectedTopIndex.intValue = (selectedTopIndex.intValue + 1).coerceAtMost(2)
                            return true
                        }

                        android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                            // Already at top — stay here
                            return true
                        }

                        android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                            // Going down from TOP returns to MAIN with the center focus reset to
                            // play/pause (slot 1 for a series, 0 for a movie).
                            currentFocusArea.value = PlayerFocusArea.MAIN
                            selectedCenterIndex.intValue = if (isSeries) 1 else 0
                            return true
                        }

                        android.view.KeyEvent.KEYCODE_ENTER,
                        android.view.KeyEvent.KEYCODE_NUMPAD_ENTER,
                        android.view.KeyEvent.KEYCODE_DPAD_CENTER -> {
                            // Slot 0 leaves the player, slot 1 starts picture-in-picture or the
                            // floating mode, and slot 2 locks the screen. Any other value is
                            // consumed without acting.
                            when (selectedTopIndex.intValue) {
                                // 0 = Back
                                0 -> {
                                    // Unlike the TOP BACK key below, Enter on the Back slot calls
                                    // onBack without reporting playback progress first.
                                    onBack()
                                    return true
                                }

                                // 1 = PiP (API 26+: enters PiP mode directly; fallback: local float)
                                1 -> {
                                    // PictureInPictureParams needs API 26, so older devices, or a
                                    // missing Activity, go straight to the floating mode.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity != null) {
                                        try {
                                            // The picture-in-picture window is always asked for at
                                            // a fixed 16:9 ratio, whatever the video's own shape
                                            // is.
                                            val pipParams = PictureInPictureParams.Builder()
                                                .setAspectRatio(Rational(16, 9))
                                                .build()
                                            // On success, the method returns without touching
                                            // isFloating, so the floating flag is set only on the
                                            // fallback paths.
                                            activity.enterPictureInPictureMode(pipParams)
                                            return true
                                        } catch (e: Exception) {
                                            // Fallback to legacy float if PiP fails
                                            isFloating.value = true
                                            // If entering picture-in-picture throws, the floating
                                            // mode is set instead and the controls are hidden. The
                                            // key still counts as consumed.
                                            showControls.value = false
                                            return true
                                        }
                                    } else {
                                        // Fallback for older devices
                                        isFloating.value = true
                                        // On devices below API 26, or without an Activity, the
                                        // floating mode is always used.
                                        showControls.value = false
                                        return true
                                    }
                                }

                                // 2 = Lock
                                2 -> {
                                    // After this, the lock check near the top of this method
                                    // swallows every non-volume, non-media key and shows the lock
                                    // overlay instead.
                                    isScreenLocked.value = true
                                    showControls.value = false
                                    showLockOverlay.value = true
                                    // A soft click is played so the lock gives haptic feedback
                                    // along with the overlay.
                                    HapticEngine.get().perform(HapticType.SOFT_CLICK)
                                    return true
                                }
                            }
                            return true
                        }

                        android.view.KeyEvent.KEYCODE_BACK -> {
                            // Save progress before leaving
                            try {
                                // A negative position is not reported. Any exception while reading
                                // the player or running the callback is swallowed, so onBack
                                // always runs afterward.
                                val position = exoPlayer.currentPosition
                                val duration = exoPlayer.duration
                                // Duration is passed unchanged and may be unknown
                                // (negative); the receiver clamps it.
                                if (position >= 0L) {
                                    onProgressUpdate(position, duration)
                                }
                            } catch (e: Exception) {
                            }
                            onBack()
                            return true
                        }

                        else -> return false
                    }
                }

                // ─── 7c. BOTTOM area — quality / speed / translator / subtitles / zoom / resize ──
                PlayerFocusArea.BOTTOM -> {
                    // Like TOP, any key in BOTTOM shows the controls and bumps the counter before
                    // the key is examined.
                    showControls.value = true
                    controlsInteractionKey.intValue++

                    // Build the bottom button list
                    val hasTranslators = translators.isNotEmpty()
                    // The button list is rebuilt on every key press, so it follows the current
                    // translator list and zoom setting. With both present there are 7 buttons.
                    // With neither there are 4: QUALITY, SPEED, SUBTITLES and RESIZE_MODE.
                    val buttons = buildList {
                        add(BottomControl.QUALITY)
                        add(BottomControl.SPEED)
                        if (hasTranslators) add(BottomControl.TRANSLATOR)
                        add(BottomControl.SUBTITLES)
                        if (showZoomControls) {
                            add(BottomControl.ZOOM_OUT)
                            add(BottomControl.ZOOM_IN)
                        }
                        add(BottomControl.RESIZE_MODE)
                    }
                    // The list always holds at least four buttons. The coerceAtLeast(0) only keeps
                    // maxIndex from going negative.
                    val maxIndex = buttons.lastIndex.coerceAtLeast(0)
                    // A stored index can be too large when the list is shorter than before. For
                    // example, a stored 6 with a 4-button list is treated as 3, which is
                    // RESIZE_MODE.
                    val safeBottomIndex = selectedBottomIndex.intValue.coerceIn(0, maxIndex)
                    val focusedButton = buttons.getOrNull(safeBottomIndex)

                    when (nativeEvent.keyCode) {
                        android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                            // Movement starts from the clamped index. With a stored 6 and 4
                            // buttons, LEFT selects 2, which is SUBTITLES in that list.
                            selectedBottomIndex.intValue = (safeBottomIndex - 1).coerceAtLeast(0)
                            return true
                        }

                        android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            // RIGHT stops at the last button. With 7 buttons, index 6 is
                            // RESIZE_MODE and further presses stay there.
                            selectedBottomIndex.intValue = (safeBottomIndex + 1).coerceAtMost(buttons.size - 1)
                            return true
                        }

                        android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                            // Going up returns to MAIN with the center focus on play/pause, the
                            // same reset used when coming down from TOP.
                            currentFocusArea.value = PlayerFocusArea.MAIN
                            selectedCenterIndex.intValue = if (isSeries) 1 else 0
                            return true
                        }

                        android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                            // Already at bottom — stay here
                            return true
                        }

                        android.view.KeyEvent.KEYCODE_ENTER,
                        android.view.KeyEvent.KEYCODE_NUMPAD_ENTER,
                        android.view.KeyEvent.KEYCODE_DPAD_CENTER -> {
                            // The four dialog buttons only set their flag to true. The dialog
                            // checks above then take the next key presses until that dialog is
                            // closed. The zoom and resize buttons run their callbacks at once.
                            when (focusedButton) {
                                BottomControl.QUALITY -> showQualityDialog.value = true
                                BottomControl.SPEED -> showSpeedDialog.value = true
                                BottomControl.TRANSLATOR -> showTranslatorDialog.value = true
                                BottomControl.SUBTITLES -> showSubtitlesDialog.value = true
                                BottomControl.ZOOM_OUT -> performZoomOut()
                                BottomControl.ZOOM_IN -> performZoomIn()
                                BottomControl.RESIZE_MODE -> cycleResizeMode()
                                null -> { /* no-op */
                                }
                            }
                            return true
                        }

                        android.view.KeyEvent.KEYCODE_BACK -> {
                            // Save progress before leaving
                            try {
                                // As in TOP, a negative position is not reported. The duration is
                                // passed on unchanged, and any exception is swallowed so that
                                // onBack still runs.
                                val position = exoPlayer.currentPosition
                                val duration = exoPlayer.duration
                                if (position >= 0L) {
                                    onProgressUpdate(position, duration)
                                }
                            } catch (e: Exception) {
                            }
                            // BACK leaves the player from the bottom row after the progress
                            // report; unlike a dialog's BACK, it does not just move focus.
                            onBack()
                            return true
                        }

                        else -> return false
                    }
                }
            }
        }
    }
