/*
 * Lists three haptic intensity levels, each pairing a lowercase key with a display title.
 */
package com.example.ui.haptics

enum class HapticIntensity(val key: String, val title: String) {
    GENTLE("gentle", "Нежная (мягкий отклик)"),
    MEDIUM("medium", "Выразительная"),
    OFF("off", "Выключена")
}
