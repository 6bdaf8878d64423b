/*
 * Wraps app content in MaterialTheme, using a color scheme chosen by darkTheme. It sets the system
 * bar icon appearance through the window insets controller. It also provides one remembered
 * HapticEngine to descendants through LocalHapticEngine.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView
import com.example.ui.haptics.HapticEngine
import com.example.ui.haptics.LocalHapticEngine

/**
 * Maps the Cinema palette onto the Material color roles for the dark theme.
 */
private val DarkColorScheme = darkColorScheme(
    primary = CinemaPrimary,
    onPrimary = CinemaTextWhite,
    secondary = CinemaSecondary,
    onSecondary = CinemaTextWhite,
    tertiary = CinemaAmber,
    onTertiary = CinemaBlack,
    background = CinemaBlack,
    onBackground = CinemaTextWhite,
    surface = CinemaDark,
    onSurface = CinemaTextWhite
)

/**
 * The light scheme reuses the same dark background and surface colors, so both variants look dark.
 * It sets no onTertiary, so that role keeps the library default.
 */
private val LightColorScheme = lightColorScheme(
    primary = CinemaPrimary,
    onPrimary = CinemaTextWhite,
    secondary = CinemaSecondary,
    onSecondary = CinemaTextWhite,
    tertiary = CinemaAmber,
    background = CinemaBlack,
    onBackground = CinemaTextWhite,
    surface = CinemaDark,
    onSurface = CinemaTextWhite
)


@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = true,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    val view = LocalView.current
    // This is skipped when the view is in edit mode, as in layout previews.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar appearance is reapplied
        // on each recomposition. The as? cast makes the block do nothing when the view's context
        // is not an Activity.
        SideEffect {
            (view.context as? android.app.Activity)?.window?.let { window ->
                val controller = androidx.core.view.WindowCompat.getInsetsController(window, view)
                // false requests light icons, which suits the dark backgrounds that both schemes
                // use.
                controller.isAppearanceLightStatusBars = false // Всегда белые иконки
                controller.isAppearanceLightNavigationBars = false // Светлые иконки навигационной панели
            }
        }
    }

    // Создаём HapticEngine один раз — сохраняем между recompositions
    val hapticEngine = remember { HapticEngine.get() }

    // The provider wraps MaterialTheme, so everything in content can read LocalHapticEngine.
    CompositionLocalProvider(LocalHapticEngine provides hapticEngine) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography,
            content = content
        )
    }
}
