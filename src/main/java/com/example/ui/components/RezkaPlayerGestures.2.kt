package com.example.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// While the screen is locked a tap only reveals the lock overlay; otherwise the full gesture handling runs.
@Suppress("LongParameterList")
suspend fun PointerInputScope.rezkaPlayerGestures(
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
    gestureCurrentSide: MutableState<SeekSide?>,
    gestureSingleTapJob: MutableState<Job?>,
    gestureAccumulatedSec: MutableIntState,
    accumulatedSeekSeconds: MutableIntState,
    activeSeekSide: MutableState<SeekSide?>,
    currentPosition: MutableLongState,
    showControls: MutableState<Boolean>,
    controlsInteractionKey: MutableIntState,
    gestureLastTapIsLeft: MutableState<Boolean?>,
    gestureDismissJob: MutableState<Job?>,
    isTvCursorConfigured: Boolean,
    isRemoteActive: MutableState<Boolean>
) {
    // The branch is chosen once per call. Both detectTapGestures and awaitEachGesture keep looping
    // until cancelled, so a later change to the lock state only takes effect when this pointer
    // input block is restarted.
    if (isScreenLockedValue(isScreenLocked)) {
        // Bumping the key marks a new interaction even when the overlay is already showing, so
        // anything keyed on it reacts to every tap.
        detectTapGestures(onTap = {
            setShowLockOverlayValue(showLockOverlay, true)
            setLockOverlayKey(lockOverlayInteractionKey, lockOverlayKeyValue(lockOverlayInteractionKey) + 1)
        })
    } else {
        // The body is built once here and run for every gesture, so state shared between taps is
        // kept in the passed state holders.
        awaitEachGesture(rezkaPlayerGestureBody(
            scope, exoPlayer, itemId,
            playbackSpeed, isPlayWhenReady, customZoomScale, showZoomIndicator,
            zoomInteractionKey, gestureLastTapTime,
            gestureCurrentSide, gestureSingleTapJob, gestureAccumulatedSec,
            accumulatedSeekSeconds, activeSeekSide,
            currentPosition,
            showControls, controlsInteractionKey,
            gestureLastTapIsLeft, gestureDismissJob, isTvCursorConfigured, isRemoteActive
        ))
    }
}
