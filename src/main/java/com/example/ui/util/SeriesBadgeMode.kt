package com.example.ui.util

/** What a series card's badge shows; key is the stored value, title the label. */
enum class SeriesBadgeMode(val key: String, val title: String) {
    LATEST_EPISODE("latest_episode", "Тип"),
    OFF("off", "Не показывать")
}
