/*
 * Lists video scaling choices, each with a numeric mode code, a full title and a short label.
 */
package com.example.ui.components

public enum class VideoResizeMode(public val mode: Int, public val title: String, public val shortLabel: String) {
    FIT(0, "По размеру видео (оригинал)", "100%"),
    ZOOM(4, "Заполнение экрана (без полос)", "Заполнить"),
    FILL(3, "Растянуть на весь экран", "Растянуть")
}
