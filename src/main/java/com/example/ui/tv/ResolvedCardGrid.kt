package com.example.ui.tv

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A grid's column count and card size for the space it has. */
data class ResolvedCardGrid(
    val columns: Int,
    val cardHeight: Dp,
    val estimatedCardWidth: Dp,
    val horizontalSpacing: Dp,
    val verticalSpacing: Dp
)

object CardGridEngine {
    /**
     * [cardGridMode] "auto" fits cards of about 110 dp (phone) or 150 dp (landscape); a number
     * ("3", "5") fixes the columns. Posters keep a 2:3 shape plus room for two text lines.
     */
    fun calculate(cardGridMode: String, availableWidth: Dp, availableHeight: Dp, isLandscape: Boolean): ResolvedCardGrid {
        val spacing = 8.dp
        val target = if (isLandscape) 150.dp else 110.dp
        val columns = com.example.data.RezkaService.parseCardGrid(cardGridMode)?.columns
            ?: ((availableWidth + spacing) / (target + spacing)).toInt().coerceAtLeast(2)
        val width = (availableWidth - spacing * (columns - 1)) / columns
        return ResolvedCardGrid(columns, width * 1.5f + 44.dp, width, spacing, spacing)
    }
}
