/*
 * Mirrors ExoPlayer events into Compose state holders owned by the caller, and runs a recovery
 * chain when playback fails. Play, pause, buffering, duration and end-of-playback callbacks write
 * into the shared states. The end of playback either arms the auto-next countdown or shows
 * unlocked controls. On an error it tries, in order, the current stream's direct MP4 URL once,
 * then each backup URL by index, then the next entry of cleanStreams. Each attempt calls
 * playStreamUrl at the player's current position and logs the switch on an IO coroutine. Only when
 * all three steps are spent does it set a user-facing error message.
 */
package com.example.ui.components

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.example.data.StreamUrl
import com.example.data.SubtitleTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own: each field is either a fixed setting for the current item or a state
 * holder shared with the caller, so the fallback counters (triedDirectMp4, backupAttemptIndex,
 * selectedStreamIndex) only move forward here.
 */
internal class RezkaPlayerListener(
    private val isPlayWhenReady: MutableState<Boolean>,
    private val exoPlayer: ExoPlayer,
    private val isPlaying: MutableState<Boolean>,
    private val hasInitialPlayStarted: MutableState<Boolean>,
    private val showAutoNextCountdown: MutableState<Boolean>,
    private val onProgressUpdate: (watchedTime: Long, totalTime: Long) -> Unit,
    private val isSeries: Boolean,
    private val hasNextEpisode: Boolean,
    private val autoNextEpisode: Boolean,
    private val onNextEpisode: (() -> Unit)?,
    private val playbackState: MutableIntState,
    private val isBuffering: MutableState<Boolean>,
    private val totalDuration: MutableLongState,
    private val playerErrorMessage: MutableState<String?>,
    private val playbackSpeed: MutableFloatState,
    private val hasPlaybackEnded: MutableState<Boolean>,
    private val currentPosition: MutableLongState,
    private val isAutoNextDismissed: MutableState<Boolean>,
    private val showControls: MutableState<Boolean>,
    private val isScreenLocked: MutableState<Boolean>,
    private val controlsInteractionKey: MutableIntState,
    private val isSubtitlesEnabled: MutableState<Boolean>,
    private val selectedSubtitleTrack: MutableState<SubtitleTrack?>,
    private val currentStream: StreamUrl?,
    private val cleanStreams: List<StreamUrl>,
    private val currentPlayingUrl: MutableState<String?>,
    private val triedDirectMp4: MutableState<Boolean>,
    private val context: Context,
    private val title: String?,
    private val subtitle: String?,
    private val startPositionMs: Long,
    private val availableSubtitles: State<List<SubtitleTrack>>,
    private val backupAttemptIndex: MutableState<Int>,
    private val selectedStreamIndex: MutableIntState,
) : Player.Listener {

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        isPlayWhenReady.value = playWhenReady
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
        // playWhenReady is re-read from the player here, and not only in onPlayWhenReadyChanged,
        // so the state matches the player whichever callback arrives first.
        isPlayWhenReady.value = exoPlayer.playWhenReady
        if (playing) {
            hasInitialPlayStarted.value = true
            // Any resumed playback cancels a pending auto-next countdown, for example when the
            // user seeks back after the end and plays again.
            if (showAutoNextCountdown.value) {
                showAutoNextCountdown.value = false
            }
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        playbackState.value = state
        // Every state other than STATE_BUFFERING clears the flag, so buffering never stays shown
        // after READY, ENDED or IDLE.
        isBuffering.value = state == Player.STATE_BUFFERING
        isPlayWhenReady.value = exoPlayer.playWhenReady

        when (state) {
            Player.STATE_READY -> {
                // READY counts as started even if the player is paused, so a loaded but unplayed
                // item is treated the same as a played one.
                hasInitialPlayStarted.value = true
                // Before the duration is known the player reports C.TIME_UNSET, a negative value,
                // so it is clamped to keep totalDuration at zero or above.
                totalDuration.value = exoPlayer.duration.coerceAtLeast(0L)
                // Reaching READY, including after a fallback switch, clears any earlier error
                // text.
                playerErrorMessage.value = null
                // Re-applies the saved speed each time the player becomes ready; at 1x the call is
                // skipped.
                if (playbackSpeed.value != 1f) {
                    exoPlayer.setPlaybackSpeed(playbackSpeed.value)
                }
            }

            Player.STATE_ENDED -> {
                hasPlaybackEnded.value = true
                // Only with a known duration is the position snapped to the end and a full watch
                // reported, e.g. a duration of 3,600,000 ms reports (3600000, 3600000). With a
                // duration of 0, no progress is sent.
                if (totalDuration.value > 0L) {
                    currentPosition.value = totalDuration.value
                    onProgressUpdate(totalDuration.value, totalDuration.value)
                }
                
                // All five conditions must hold for the countdown; if any one fails, the user
                // instead gets visible, unlocked controls.
                if (isSeries && hasNextEpisode && autoNextEpisode && !isAutoNextDismissed.value && onNextEpisode != null) {
                    showAutoNextCountdown.value = true
                } else {
                    showControls.value = true
                    isScreenLocked.value = false
                    // Bumping the key changes state even when showControls was already true, so
                    // anything keyed on it sees a fresh interaction.
                    controlsInteractionKey.value++
                }
            }
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        // The selected subtitle is re-applied after every track change, but only when subtitles
        // are on and a track is chosen.
        if (isSubtitlesEnabled.value && selectedSubtitleTrack.value != null) {
            applySubtitleTrack(exoPlayer, selectedSubtitleTrack.value, isEnabled = true)
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.w("RezkaPlayer", "Player error: code=${error.errorCode}, name=${error.errorCodeName}, msg=${error.message}")
        val stream = currentStream
        // The URL used in the logs prefers what is actually playing, then the stream's own URL,
        // then an empty string.
        val playingUrl = currentPlayingUrl.value ?: stream?.url ?: ""

        // 1. Try the direct MP4 variant of the current stream once, if it is not already playing
        if (
            stream != null &&
            !triedDirectMp4.value &&
            stream.directMp4Url.isNotEmpty() &&
            stream.directMp4Url != currentPlayingUrl.value
        ) {
            Log.d("RezkaPlayer", "Auto-switching to direct MP4 fallback: ${stream.directMp4Url}")
            // The flag is set before switching, so if the MP4 URL fails too the next error skips
            // this step. The inequality check also skips it when the MP4 is already the playing
            // URL.
            triedDirectMp4.value = true
            val targetUrl = stream.directMp4Url
            // Logging runs on an IO coroutine so the player callback returns without waiting on
            // it.
            CoroutineScope(Dispatchers.IO).launch {
                logSwitchToDirectMp4(context, title.orEmpty(), subtitle.orEmpty(), playingUrl, error, targetUrl)
            }
            // positionMs carries the position reached when the error fired, so the fallback
            // resumes near where playback stopped.
            playStreamUrl(
                startPositionMs = startPositionMs,
                exoPlayer = exoPlayer,
                currentPlayingUrl = currentPlayingUrl,
                playerErrorMessage = playerErrorMessage,
                hasInitialPlayStarted = hasInitialPlayStarted,
                availableSubtitles = availableSubtitles,
                title = title,
                subtitle = subtitle,
                isSubtitlesEnabled = isSubtitlesEnabled,
                selectedSubtitleTrack = selectedSubtitleTrack,
                currentPosition = currentPosition,
                playbackSpeed = playbackSpeed,
                isPlayWhenReady = isPlayWhenReady,
                streamUrl = targetUrl,
                positionMs = exoPlayer.currentPosition,
            )
            // Each branch returns, so one error triggers at most one fallback.
            return
        }

        // 2. Try next backup CDN link if available
        if (stream != null && backupAttemptIndex.value < stream.backupUrls.size) {
            // The index is read before it is incremented. With two backups, the first error uses
            // [0] and sets 1, the second uses [1] and sets 2, and the third fails the size check
            // and drops to step 3.
            val nextBackupUrl = stream.backupUrls[backupAttemptIndex.value]
            backupAttemptIndex.value++
            Log.d("RezkaPlayer", "Auto-switching to backup CDN link: $nextBackupUrl")
            CoroutineScope(Dispatchers.IO).launch {
                logSwitchToBackupCdn(context, title.orEmpty(), subtitle.orEmpty(), playingUrl, error, nextBackupUrl)
            }
            playStreamUrl(
                startPositionMs = startPositionMs,
                exoPlayer = exoPlayer,
                currentPlayingUrl = currentPlayingUrl,
                playerErrorMessage = playerErrorMessage,
                hasInitialPlayStarted = hasInitialPlayStarted,
                availableSubtitles = availableSubtitles,
                title = title,
                subtitle = subtitle,
                isSubtitlesEnabled = isSubtitlesEnabled,
                selectedSubtitleTrack = selectedSubtitleTrack,
                currentPosition = currentPosition,
                playbackSpeed = playbackSpeed,
                isPlayWhenReady = isPlayWhenReady,
                streamUrl = nextBackupUrl,
                positionMs = exoPlayer.currentPosition,
            )
            return
        }

        // 3. Try the next stream in the available streams list
        val currentIndex = selectedStreamIndex.intValue
        // At the last index of cleanStreams there is no next stream, so control falls through to
        // the final error message.
        if (currentIndex + 1 < cleanStreams.size) {
            val nextStream = cleanStreams.getOrNull(currentIndex + 1)
            if (nextStream != null) {
                Log.i("RezkaPlayer", "Auto-switching to next stream quality: ${nextStream.quality}")
                // The index is advanced before playing, so a later failure continues from the new
                // stream rather than repeating it.
                selectedStreamIndex.intValue = currentIndex + 1
                CoroutineScope(Dispatchers.IO).launch {
                    logSwitchToNextQuality(context, title.orEmpty(), subtitle.orEmpty(), playingUrl, error, nextStream)
                }
                playStreamUrl(
                    startPositionMs = startPositionMs,
                    exoPlayer = exoPlayer,
                    currentPlayingUrl = currentPlayingUrl,
                    playerErrorMessage = playerErrorMessage,
                    hasInitialPlayStarted = hasInitialPlayStarted,
                    availableSubtitles = availableSubtitles,
                    title = title,
                    subtitle = subtitle,
                    isSubtitlesEnabled = isSubtitlesEnabled,
                    selectedSubtitleTrack = selectedSubtitleTrack,
                    currentPosition = currentPosition,
                    playbackSpeed = playbackSpeed,
                    isPlayWhenReady = isPlayWhenReady,
                    streamUrl = nextStream.url,
                    positionMs = exoPlayer.currentPosition,
                )
                return
            }
        }

        // Four known error codes get fixed messages. Any other code uses the exception's localized
        // message, or a generic one naming the code when that is null.
        val errMessage = when (error.errorCode) {
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ->
                "Не удалось распознать формат видеопотока (повреждённый манифест или ответ CDN)."
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ->
                "Аппаратный декодер устройства не поддерживает данный профиль видеопотока."
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ->
                "Не удалось подключиться к видеосерверу CDN. Проверьте интернет-соединение или смените активное зеркало."
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ->
                "Сервер потока вернул ошибку (HTTP 403/404). Видеобалансировщик CDN отклонил запрос с текущего IP/зеркала (часто блокируется в облаке/эмуляторе, но работает на реальном телефоне). Попробуйте сменить зеркало или качество."
            else -> error.localizedMessage ?: "Сбой воспроизведения видео (Код: ${error.errorCodeName})"
        }
        // The message is set only once every fallback is spent, and a later READY clears it again.
        playerErrorMessage.value = errMessage
        // The final log records the URL that failed and the message shown to the user.
        CoroutineScope(Dispatchers.IO).launch {
            logAllFallbacksExhausted(
                error = error,
                context = context,
                title = title.orEmpty(),
                subtitle = subtitle.orEmpty(),
                streamUrl = playingUrl,
                errorDesc = errMessage,
            )
        }
    }
}
