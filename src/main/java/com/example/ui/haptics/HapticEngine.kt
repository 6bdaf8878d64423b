package com.example.ui.haptics

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.HapticFeedbackConstants
import android.view.View

/**
 * The app's one haptic engine. With a view it asks the view for system feedback; without one it
 * uses the vibrator that [init] took from the application. Its Compose helpers (LocalHapticEngine and
 * the haptic modifiers) are in HapticModifiers.kt.
 */
class HapticEngine private constructor() {

    private var vibrator: Vibrator? = null

    /** The user's setting: GENTLE halves the vibrations, OFF gives none. */
    @Volatile
    var intensity: HapticIntensity = HapticIntensity.MEDIUM

    fun perform(type: HapticType, view: View? = null) {
        if (intensity == HapticIntensity.OFF) return
        if (view != null) {
            view.performHapticFeedback(feedbackConstant(type))
            return
        }
        vibrator?.takeIf { it.hasVibrator() }?.vibrate(VibrationEffect.createOneShot(if (intensity == HapticIntensity.GENTLE) (durationMs(type) / 2).coerceAtLeast(5) else durationMs(type), VibrationEffect.DEFAULT_AMPLITUDE))
    }

    private fun feedbackConstant(type: HapticType): Int = when (type) {
        HapticType.GENTLE_TICK, HapticType.SELECTION -> HapticFeedbackConstants.CLOCK_TICK
        HapticType.SOFT_CLICK, HapticType.TOGGLE -> HapticFeedbackConstants.VIRTUAL_KEY
        HapticType.BOUNCE, HapticType.EDGE_PULL -> HapticFeedbackConstants.KEYBOARD_TAP
        HapticType.CONFIRM, HapticType.WARNING -> HapticFeedbackConstants.LONG_PRESS
    }

    private fun durationMs(type: HapticType): Long = when (type) {
        HapticType.CONFIRM, HapticType.WARNING -> 40L
        HapticType.SOFT_CLICK, HapticType.TOGGLE -> 20L
        else -> 10L
    }

    companion object {
        private val instance = HapticEngine()

        fun get(): HapticEngine = instance

        /** Started once by MainActivity, so that feedback without a view can vibrate. */
        fun init(context: Context) {
            instance.vibrator = context.applicationContext.getSystemService(Vibrator::class.java)
        }
    }
}
