/*
 * Releases an optional media session when the disposable effect ends, logging instead of throwing
 * if release fails.
 */
package com.example.ui.components

import android.util.Log

public class MediaSessionDisposable public constructor(private val mediaSession: androidx.media3.session.MediaSession?): androidx.compose.runtime.DisposableEffectResult {

    override fun dispose() {
        try {
            mediaSession?.release()
        } catch (e: Exception) {
            Log.e("RezkaPlayer", "Error releasing MediaSession", e)
        }
    }

}
