/*
 * Removes a listener from the ExoPlayer when the disposable effect ends, so callbacks stop
 * reaching it.
 */
package com.example.ui.components

public class PlayerListenerDisposable public constructor(private val exoPlayer: androidx.media3.exoplayer.ExoPlayer, private val listener: androidx.media3.common.Player.Listener): androidx.compose.runtime.DisposableEffectResult {

    override fun dispose() {
        exoPlayer.removeListener(listener)
    }

}
