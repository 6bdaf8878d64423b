/*
 * A disposable effect result whose dispose step does nothing.
 */
package com.example.ui.components

public class NoOpDisposable public constructor(): androidx.compose.runtime.DisposableEffectResult {

    override fun dispose() {
    }

}
