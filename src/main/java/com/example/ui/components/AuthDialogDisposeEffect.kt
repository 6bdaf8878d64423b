/*
 * Compose disposal result whose dispose does nothing, so releasing it runs no cleanup.
 */
package com.example.ui.components

import androidx.compose.runtime.DisposableEffectResult

class AuthDialogDisposeEffect :
    DisposableEffectResult {
    override fun dispose() = Unit

}
