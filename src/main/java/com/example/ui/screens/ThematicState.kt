/*
 * Models the three outcomes of loading a thematic list, so callers can exhaustively branch on
 * loading, loaded items or an error message.
 */
package com.example.ui.screens

import com.example.data.RezkaItem

/**
 * Состояние загрузки тематического списка.
 */
sealed interface ThematicState {
    object Loading : ThematicState
    data class Success(val items: List<RezkaItem>) : ThematicState
    data class Error(val message: String) : ThematicState
}
