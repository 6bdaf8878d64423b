/*
 * Lists the TV screen's top-level sections, each pairing a Russian display title with a Material
 * icon; declaration order fixes each entry's ordinal and iteration order.
 */
package com.example.ui.tv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

enum class TvNavDestination(val title: String, val icon: ImageVector) {
    CATALOG("Каталог", Icons.Default.Movie),
    FAVORITES("Избранное", Icons.Default.Bookmark),
    HISTORY("История", Icons.Default.History),
    SETTINGS("Настройки", Icons.Default.Settings)
}
