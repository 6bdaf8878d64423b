package com.example.ui.util

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import com.example.ui.RezkaViewModel
import com.example.ui.ScrollPosition

/** A grid state that starts where the grid under [key] was left and saves its place when it leaves. */
@Composable
fun rememberSavedLazyGridState(key: String, viewModel: RezkaViewModel): LazyGridState {
    val saved = viewModel.scrollPositions[key] ?: ScrollPosition()
    val state = rememberLazyGridState(saved.index, saved.offset)
    DisposableEffect(key, state) {
        onDispose { viewModel.scrollPositions[key] = ScrollPosition(state.firstVisibleItemIndex, state.firstVisibleItemScrollOffset) }
    }
    return state
}
