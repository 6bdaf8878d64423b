package com.example.ui.screens

/** The app's texts that screens look up by name (the app speaks Russian). */
internal object LocalizedStrings {
    const val removeFromFavorites = "Удалить из избранного"
}

internal fun getLocalizedStrings() = LocalizedStrings
