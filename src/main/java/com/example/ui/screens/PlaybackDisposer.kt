/*
 * Runs when the owning effect leaves the composition. It cancels any pending playback job, clears
 * the stream-fetch flag, marks the player inactive and, on non-TV devices, sets the orientation
 * back to unspecified.
 */
package com.example.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.example.ui.RezkaViewModel
import kotlinx.coroutines.Job

internal class PlaybackDisposer(
    private val viewModel: RezkaViewModel, private val isTvMode: Boolean, private val activity: Activity?,
    private val playbackJob: MutableState<Job?>, private val isFetchingStreamsForPlay: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        playbackJob.value?.cancel()
        isFetchingStreamsForPlay.value = false
        viewModel.setPlayerActive(false)
        // With a null activity, the orientation is left unchanged.
        if (!isTvMode) { activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }
    }
}
