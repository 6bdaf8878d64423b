/*
 * Turns touches on the player surface into playback actions. Holding one finger still plays at 2x
 * until release, and a two-finger pinch scales the video zoom within 0.5 to 3. Taps on the same
 * side in quick succession seek by 10 seconds each. A lone tap toggles the controls, or on TV
 * cursor setups clears the remote-active flag. rezkaPlayerGestures chooses between a lock-mode tap
 * detector and awaitEachGesture, which runs handleRezkaPlayerGestures once per gesture. Each call
 * starts with fresh locals, so anything that must outlive a gesture lives in the caller's state
 * holders, which delayed jobs read and reset later.
 */
package com.example.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.media3.exoplayer.ExoPlayer
import com.example.data.RezkaService
import com.example.ui.haptics.HapticEngine
import com.example.ui.haptics.HapticType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Handles one gesture from the first down until every pointer is up. The loop only tracks
 * movement, multi-touch and zoom, and the gesture is classified as a 2x hold, a seek tap or a
 * single tap only after release.
 */
internal suspend fun AwaitPointerEventScope.handleRezkaPlayerGestures(
    coroutineScope: CoroutineScope,
    exoPlayer: ExoPlayer,
    itemId: String,
    playbackSpeedState: MutableFloatState,
    isPlayWhenReadyState: MutableState<Boolean>,
    customZoomScaleState: MutableFloatState,
    showZoomIndicatorState: MutableState<Boolean>,
    zoomInteractionKeyState: MutableIntState,
    gestureLastTapTimeState: MutableLongState,
    gestureCurrentSideState: MutableState<SeekSide>,
    gestureSingleTapJobState: MutableState<Job?>,
    gestureAccumulatedSecState: MutableIntState,
    accumulatedSeekSecondsState: MutableIntState,
    activeSeekSideState: MutableState<SeekSide?>,
    currentPositionState: MutableLongState,
    showControlsState: MutableState<Boolean>,
    controlsInteractionKeyState: MutableIntState,
    gestureLastTapIsLeftState: MutableState<Boolean>,
    gestureDismissJobState: MutableState<Job?>,
    isTvCursorConfigured: Boolean,
    isRemoteActiveState: MutableState<Boolean>
) {
                // requireUnconsumed = false lets the gesture start even if another handler already
                // consumed the down event.
                val down = awaitFirstDown(requireUnconsumed = false)
                val startPos = down.position
                val x = startPos.x
                // The side is fixed by the first touch and never changes; with a width of 1080, a
                // down at x 500 counts as left.
                val isLeftSide = x < size.width / 2f

                var hasMultiTouch = false
                var maxMovement = 0f
                var isHolding2x = false
                // Captured at down so every exit from 2x restores the prior speed; the 2x boost is
                // set on the player only, so playbackSpeedState itself is not changed.
                val originalSpeed = playbackSpeedState.floatValue

                // Holding a single finger still switches playback to 2x
                val holdJob = coroutineScope.launch {
                    // The job reads hasMultiTouch and maxMovement as the loop updates them. After
                    // 400 ms it starts 2x only if the finger stayed within 36 px, no second finger
                    // appeared and playback is meant to be running.
                    delay(400L)
                    if (!hasMultiTouch && maxMovement < 36f) {
                        if (isPlayWhenReadyState.value) {
                            isHolding2x = true
                            exoPlayer.setPlaybackSpeed(2.0f)
                        }
                    }
                }

                // Set when the original pointer lifts; the tap branches require it, so a gesture
                // that ends another way is not treated as a tap.
                var isFirstPointerUp = false
                // The first event is read before the loop, and each pass handles the current event
                // and then awaits the next one at the bottom.
                var nextEvent = awaitPointerEvent()
                while (true) {
                    val currentEvents = nextEvent.changes
                    // More than one change means a second finger, which ends any hold-to-2x for
                    // the rest of this gesture.
                    if (currentEvents.size > 1) {
                        hasMultiTouch = true
                        holdJob.cancel()
                        if (isHolding2x) {
                            isHolding2x = false
                            exoPlayer.setPlaybackSpeed(originalSpeed)
                        }
                        // calculateZoom gives the span ratio between events. For example, a scale
                        // of 2.9 times 1.1 gives 3.19, which is clamped to 3.0.
                        val pinchZoom = nextEvent.calculateZoom()
                        if (pinchZoom != 1f) {
                            val newScale = (customZoomScaleState.floatValue * pinchZoom).coerceIn(0.5f, 3.0f)
                            // Changes under 0.002 are skipped. At the 3.0 clamp, further spreading
                            // yields a difference of 0, so nothing is written or persisted.
                            if (abs(newScale - customZoomScaleState.floatValue) >= 0.002f) {
                                customZoomScaleState.floatValue = newScale
                                showZoomIndicatorState.value = true
                                // Incremented on every accepted change, so each one yields a new
                                // key value even when the flag above is already true.
                                zoomInteractionKeyState.intValue = zoomInteractionKeyState.intValue + 1
                                if (itemId.isNotBlank()) {
                                    // The scale is stored per item only when there is a non-blank
                                    // id.
                                    RezkaService.setItemZoomScale(itemId, customZoomScaleState.floatValue)
                                }
                            }
                        }
                    } else {
                        // The first change in the list is treated as the finger being tracked.
                        val primaryPos = currentEvents.firstOrNull()?.position
                        if (primaryPos != null) {
                            val dx = primaryPos.x - x
                            val dy = primaryPos.y - startPos.y
                            // Distance is measured from the down position and maxMovement only
                            // grows. At 40 px the 2x boost can no longer start and the release is
                            // not a tap, but a 2x already running is kept, because cancelling
                            // needs more than 48 px.
                            val dist = sqrt(dx * dx + dy * dy)
                            if (dist > maxMovement) maxMovement = dist
                            if (maxMovement > 48f) {
                                holdJob.cancel()
                                if (isHolding2x) {
                                    isHolding2x = false
                                    exoPlayer.setPlaybackSpeed(originalSpeed)
                                }
                            }
                        }
                    }

                    // The original pointer is matched by id and must be reported as released.
                    val trackingPointer = currentEvents.find { it.id == down.id && !it.pressed }
                    if (trackingPointer != null) {
                        isFirstPointerUp = true
                    }

                    // The gesture ends only when no pointer is pressed, so lifting one finger of a
                    // pinch keeps the loop running.
                    if (!currentEvents.any { it.pressed }) {
                        break
                    }
                    nextEvent = awaitPointerEvent()
                }

                // Cancels a hold that has not fired yet, for a release before 400 ms.
                holdJob.cancel()
                // Releasing from 2x restores speed and gives a tick, and the release is never
                // counted as a tap.
                if (isHolding2x) {
                    isHolding2x = false
                    exoPlayer.setPlaybackSpeed(originalSpeed)
                    // Вибрация отмены 2x
                    HapticEngine.get().perform(HapticType.GENTLE_TICK)
                } else if (!hasMultiTouch && maxMovement < 36f && isFirstPointerUp) {
                    // Only a still, single-finger release of the original pointer reaches tap
                    // handling.
                    val timeNow = System.currentTimeMillis()
                    val tapTimeDelta = timeNow - gestureLastTapTimeState.longValue
                    val isSameSideTap = gestureLastTapIsLeftState.value == isLeftSide
                    val pressedSide = if (isLeftSide) SeekSide.LEFT else SeekSide.RIGHT

                    // A series is already running on the tapped side, so this tap adds 10 seconds.
                    // No time window is checked here; the 1200 ms dismiss job keeps the series
                    // open.
                    if (gestureCurrentSideState.value != SeekSide.NONE && gestureCurrentSideState.value == pressedSide) {
                        gestureSingleTapJobState.value?.cancel()
                        // Each further tap adds 10, for example 10, then 20, then 30.
                        gestureAccumulatedSecState.intValue = gestureAccumulatedSecState.intValue + 10
                        accumulatedSeekSecondsState.intValue = gestureAccumulatedSecState.intValue
                        activeSeekSideState.value = pressedSide
                        HapticEngine.get().perform(HapticType.SOFT_CLICK)
                        val curPos = exoPlayer.currentPosition
                        val targetPos = if (isLeftSide) {
                            (curPos - 10_000L).coerceAtLeast(0L)
                        } else {
                            // A negative duration becomes 0, and the forward target is then left
                            // unclamped. With a position of 95000 and a duration of 100000, the
                            // target is 100000.
                            val dur = exoPlayer.duration.coerceAtLeast(0L)
                            val sumPos = curPos + 10_000L
                            if (dur > 0L) sumPos.coerceAtMost(dur) else sumPos
                        }
                        exoPlayer.seekTo(targetPos)
                        currentPositionState.longValue = targetPos
                        showControlsState.value = true
                        controlsInteractionKeyState.intValue = controlsInteractionKeyState.intValue + 1
                        // The time and side are recorded so a tap after this series ends can be
                        // compared against it.
                        gestureLastTapTimeState.longValue = timeNow
                        gestureLastTapIsLeftState.value = isLeftSide
                        gestureDismissJobState.value?.cancel()
                        // Cancelling the previous job restarts the 1200 ms window on every seek
                        // tap, and when it expires all seek state is reset.
                        gestureDismissJobState.value = coroutineScope.launch {
                            delay(1200L)
                            gestureCurrentSideState.value = SeekSide.NONE
                            gestureAccumulatedSecState.intValue = 0
                            activeSeekSideState.value = null
                            accumulatedSeekSecondsState.intValue = 0
                        }
                    } else if (tapTimeDelta < 320L && isSameSideTap) {
                        gestureSingleTapJobState.value?.cancel()
                        gestureCurrentSideState.value = pressedSide
                        // This tap sets the count to 10 rather than adding to it, because it
                        // begins a new series.
                        gestureAccumulatedSecState.intValue = 10
                        activeSeekSideState.value = pressedSide
                        accumulatedSeekSecondsState.intValue = 10
                        HapticEngine.get().perform(HapticType.SOFT_CLICK)
                        val curPos = exoPlayer.currentPosition
                        val targetPos = if (isLeftSide) {
                            (curPos - 10_000L).coerceAtLeast(0L)
                        } else {
                            val dur = exoPlayer.duration.coerceAtLeast(0L)
                            val sumPos = curPos + 10_000L
                            if (dur > 0L) sumPos.coerceAtMost(dur) else sumPos
                        }
                        exoPlayer.seekTo(targetPos)
                        currentPositionState.longValue = targetPos
                        showControlsState.value = true
                        controlsInteractionKeyState.intValue = controlsInteractionKeyState.intValue + 1
                        gestureLastTapTimeState.longValue = timeNow
                        gestureLastTapIsLeftState.value = isLeftSide
                        gestureDismissJobState.value?.cancel()
                        gestureDismissJobState.value = coroutineScope.launch {
                            delay(1200L)
                            gestureCurrentSideState.value = SeekSide.NONE
                            gestureAccumulatedSecState.intValue = 0
                            activeSeekSideState.value = null
                            accumulatedSeekSecondsState.intValue = 0
                        }
                    } else {
                        // A first or isolated tap is recorded and its action is deferred, so a
                        // quick second tap can turn it into a seek.
                        gestureLastTapTimeState.longValue = timeNow
                        gestureLastTapIsLeftState.value = isLeftSide
                        gestureSingleTapJobState.value?.cancel()
                        gestureSingleTapJobState.value = coroutineScope.launch {
                            // TV cursor setups wait longer, 550 ms, before acting on the tap.
                            delay(if (isTvCursorConfigured) 550L else 320L)
                            // This check matters when a series is active on the other side. A left
                            // tap during a right series is neither a same-side tap nor a
                            // continuation, so it lands here, and after 320 ms the side is still
                            // RIGHT, so nothing happens.
                            if (gestureCurrentSideState.value == SeekSide.NONE) {
                                if (isTvCursorConfigured) {
                                    isRemoteActiveState.value = false
                                } else {
                                    // The key is bumped only when the controls become visible.
                                    showControlsState.value = !showControlsState.value
                                    if (showControlsState.value) {
                                        controlsInteractionKeyState.intValue = controlsInteractionKeyState.intValue + 1
                                    }
                                    // Вибрация тапа
                                    HapticEngine.get().perform(HapticType.SOFT_CLICK)
                                }
                            }
                        }
                    }
                }
}

// While the screen is locked a tap only reveals the lock overlay; otherwise the full gesture handling runs.
@Suppress("LongParameterList")
internal suspend fun PointerInputScope.rezkaPlayerGestures(
    scope: CoroutineScope,
    exoPlayer: ExoPlayer,
    itemId: String,
    isScreenLocked: MutableState<Boolean>,
    showLockOverlay: MutableState<Boolean>,
    lockOverlayInteractionKey: MutableIntState,
    playbackSpeed: MutableFloatState,
    isPlayWhenReady: MutableState<Boolean>,
    customZoomScale: MutableFloatState,
    showZoomIndicator: MutableState<Boolean>,
    zoomInteractionKey: MutableIntState,
    gestureLastTapTime: MutableLongState,
    gestureCurrentSide: MutableState<SeekSide>,
    gestureSingleTapJob: MutableState<Job?>,
    gestureAccumulatedSec: MutableIntState,
    accumulatedSeekSeconds: MutableIntState,
    activeSeekSide: MutableState<SeekSide?>,
    currentPosition: MutableLongState,
    showControls: MutableState<Boolean>,
    controlsInteractionKey: MutableIntState,
    gestureLastTapIsLeft: MutableState<Boolean>,
    gestureDismissJob: MutableState<Job?>,
    isTvCursorConfigured: Boolean,
    isRemoteActive: MutableState<Boolean>
) {
    // Both branches loop for as long as this function runs, so the lock state is read only once at
    // the start, and a change takes effect only when the function is started again.
    if (isScreenLockedValue(isScreenLocked)) {
        // While locked, each tap shows the overlay and bumps its key.
        detectTapGestures(onTap = {
            setShowLockOverlayValue(showLockOverlay, true)
            setLockOverlayKey(lockOverlayInteractionKey, lockOverlayKeyValue(lockOverlayInteractionKey) + 1)
        })
    } else {
        // The body runs for every gesture, so state shared between taps is kept in the passed
        // state holders.
        awaitEachGesture {
            // The arguments are positional and must follow the parameter order of
            // handleRezkaPlayerGestures; for example, accumulatedSeekSeconds must land in
            // accumulatedSeekSecondsState, not in gestureAccumulatedSecState.
            handleRezkaPlayerGestures(
                scope, exoPlayer, itemId,
                playbackSpeed, isPlayWhenReady, customZoomScale, showZoomIndicator,
                zoomInteractionKey, gestureLastTapTime,
                gestureCurrentSide, gestureSingleTapJob, gestureAccumulatedSec,
                accumulatedSeekSeconds, activeSeekSide,
                currentPosition,
                showControls, controlsInteractionKey,
                gestureLastTapIsLeft, gestureDismissJob, isTvCursorConfigured, isRemoteActive
            )
        }
    }
}
