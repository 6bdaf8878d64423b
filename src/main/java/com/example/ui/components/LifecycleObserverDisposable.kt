/*
 * Detaches a lifecycle event observer from its owner when the enclosing Compose disposable effect
 * leaves composition.
 */
package com.example.ui.components

import androidx.lifecycle.LifecycleOwner

public class LifecycleObserverDisposable public constructor(private val lifecycleOwner: LifecycleOwner, private val observer: androidx.lifecycle.LifecycleEventObserver): androidx.compose.runtime.DisposableEffectResult {

    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }

}
