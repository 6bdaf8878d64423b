package com.example.ui.components

import android.util.Log
import androidx.media3.common.Player

public class ExoPlayerReleaseDisposable public constructor(private val exoPlayer: androidx.media3.exoplayer.ExoPlayer, private val onProgressUpdate: Function2<Long, Long, Unit>, private val hasPlaybackEnded: androidx.compose.runtime.MutableState<Boolean>, private val playbackState: androidx.compose.runtime.MutableIntState): androidx.compose.runtime.DisposableEffectResult {

    override fun dispose() {
        // Read before stop() and clearMediaItems() change the player; a failed read counts as 0.
        val finalPos = try { exoPlayer.getCurrentPosition() } catch (e: Exception) { 0L }
        val finalDur = try { exoPlayer.getDuration() } catch (e: Exception) { 0L }

        try {
            // A duration of zero or less always saves the raw position. Otherwise, 20 s left or
            // 98% played counts as finished: 590000 of 600000 saves 600000.
            // Save the actual position unless playback has (nearly) reached the end
            if (!hasPlaybackEnded.value && playbackState.intValue != Player.STATE_ENDED && (finalDur <= 0 || (finalDur - finalPos > 20000L && !(finalPos.toDouble() / finalDur >= 0.98))) || finalDur <= 0) {
                // A negative position saves nothing.
                if (finalPos >= 0) {
                    onProgressUpdate(finalPos, finalDur)
                }
            } else {
                onProgressUpdate(finalDur, finalDur)
            }
            
            // Any exception above is logged, and the remaining release steps are skipped.
            exoPlayer.stop()
            exoPlayer.clearMediaItems()
            exoPlayer.release()
        } catch (e: Exception) {
            Log.e("RezkaPlayer", "Error releasing ExoPlayer", e)
        }
    }

}
