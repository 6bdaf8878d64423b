/*
 * Draws one career-section card in a lazy list: the cell compares its index with the shared
 * selectedSectionIndex to pick primary or dark fill and primary or border-coloured outline, and
 * its TV-focusable click handler is a SelectSectionAction built from that index and the same state
 * holder.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.data.RezkaCareerSection
import com.example.ui.theme.CinemaBorder
import com.example.ui.theme.CinemaDark
import com.example.ui.theme.CinemaPrimary
import com.example.ui.tv.tvFocusableItem

class SectionItemContent(
    private val items: List<RezkaCareerSection>,
    private val selectedSectionIndex: MutableIntState
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // Reading intValue here makes each cell recompose when the selected index changes, so the
        // highlight follows the selection.
        val isSelected = this.selectedSectionIndex.intValue == index
        val containerColor = if (isSelected) CinemaPrimary else CinemaDark
        val shape = RoundedCornerShape(8.dp)
        val border = BorderStroke(
            1.dp,
            if (isSelected) CinemaPrimary else CinemaBorder
        )
        // Remembered per index and state holder so the click action object is not rebuilt on each
        // recomposition.
        val onClick = remember(this.selectedSectionIndex, index) { SelectSectionAction(index, this.selectedSectionIndex) }
        Surface(
            modifier = Modifier.tvFocusableItem(
                onClick = onClick,
                shape = RoundedCornerShape(8.dp),
                scaleFactor = 1.05f
            ),
            shape = shape,
            color = containerColor,
            border = border
        ) {
            SectionCardContent(item, isSelected)
        }
    }
}
