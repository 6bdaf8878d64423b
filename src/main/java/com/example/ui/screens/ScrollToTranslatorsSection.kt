/*
 * Animates the list so the translators section item sits at the given pixel offset. A negative
 * stored index skips the scroll.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

internal suspend fun scrollToTranslatorsSection(
    lazyListState: LazyListState,
    translatorsScrollOffsetPx: Int,
    translatorsSectionIndex: State<Int>
) {
    if (translatorsSectionIndex.value >= 0) {
        lazyListState.animateScrollToItem(translatorsSectionIndex.value, translatorsScrollOffsetPx)
    }
}
