package com.example.ui.util

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember

/** Whether the grid shows one of the last two rows of its [itemCount] items: time to load the next page. */
@Composable
fun rememberNearEnd(gridState: LazyGridState, itemCount: Int, columns: Int): State<Boolean> =
    remember(gridState, itemCount, columns) {
        derivedStateOf { (gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >= itemCount - columns * 2 }
    }
