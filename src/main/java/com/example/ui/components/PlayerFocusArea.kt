package com.example.ui.components

// Три зоны фокуса плеера
enum class PlayerFocusArea { MAIN, TOP, BOTTOM }
