/*
 * Undoes full-screen window settings when the disposable effect ends: frees orientation, drops
 * keep-screen-on, shows system bars with default behaviour, clears the light bar appearance, and
 * restores the saved cutout mode.
 */
package com.example.ui.components

public class WindowRestoreDisposable public constructor(private val activity: android.app.Activity?, private val window: android.view.Window?, private val originalCutoutMode: Int?): androidx.compose.runtime.DisposableEffectResult {

    override fun dispose() {
        activity?.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (window != null) {
            val insetsController = androidx.core.view.WindowCompat.getInsetsController(window, window.decorView)
            insetsController.systemBarsBehavior = androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
            insetsController.show(androidx.core.view.WindowInsetsCompat.Type.systemBars())
            insetsController.isAppearanceLightStatusBars = false
            insetsController.isAppearanceLightNavigationBars = false
            // The cutout mode field exists only from API 28, and with no saved mode the current
            // one stays.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P && originalCutoutMode != null) {
                val originalLp = window.attributes
                originalLp.layoutInDisplayCutoutMode = originalCutoutMode
                // Assigning the attributes back makes the window apply the change.
                window.attributes = originalLp
            }
        }
    }

}
