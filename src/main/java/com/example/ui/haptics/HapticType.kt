package com.example.ui.haptics

/**
 * Все виды тактильных откликов приложения.
 */
enum class HapticType {
    /**
     * GENTLE_TICK is the default type for both hapticClickable and withHaptic.
     */
    GENTLE_TICK,      // Нежный тик (default для большинства кнопок)
    SOFT_CLICK,        // Нажатие на кнопку
    BOUNCE,             // Bounce-overscroll при выходе за границы прокрутки
    EDGE_PULL,          // Упор при прокрутке
    TOGGLE,             // Переключение (switch/toggle)
    SELECTION,          // Выбор
    CONFIRM,            // Подтверждение
    WARNING             // Предупреждение
}
