package com.example.ui.tv

import android.content.res.Configuration
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.ui.RezkaViewModel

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

/** The grid for this box under the card grid setting; a TV lays out as landscape. */
@Composable
fun BoxWithConstraintsScope.rememberCardGrid(
    viewModel: RezkaViewModel,
    isLandscape: Boolean = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
): ResolvedCardGrid {
    val cardGridMode by viewModel.cardGridMode.collectAsState()
    return remember(cardGridMode, maxWidth, maxHeight, isLandscape) { CardGridEngine.calculate(cardGridMode, maxWidth, maxHeight, isLandscape) }
}
