/*
 * Unregisters a picture-in-picture mode change listener from the activity when the disposable
 * effect ends.
 */
package com.example.ui.components

import androidx.activity.ComponentActivity

public class PipListenerDisposable public constructor(private val compActivity: ComponentActivity, private val listener: androidx.core.util.Consumer<androidx.core.app.PictureInPictureModeChangedInfo>): androidx.compose.runtime.DisposableEffectResult {

    override fun dispose() {
        compActivity.removeOnPictureInPictureModeChangedListener(listener)
    }

}
