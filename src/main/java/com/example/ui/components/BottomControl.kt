package com.example.ui.components

// Элементы управления в нижней панели плеера
enum class BottomControl { QUALITY, SPEED, TRANSLATOR, SUBTITLES, ZOOM_OUT, ZOOM_IN, RESIZE_MODE }
