/*
 * Renders one circular avatar cell in a lazy grid. It looks up the preset at the given index and
 * highlights the cell when the current avatar equals that preset's id. On tap it fires a selection
 * haptic, reports the preset id and then dismisses.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.haptics.HapticEngine
import com.example.ui.haptics.HapticType
import com.example.ui.theme.CinemaBorder
import com.example.ui.theme.CinemaCard
import com.example.ui.theme.CinemaPrimary

/**
 * Holds the preset list and selection callbacks so that one instance can be invoked once per grid
 * index.
 */
internal class AvatarGridItemContent(
    private val items: List<AvatarPreset>,
    private val currentAvatar: String,
    private val onAvatarSelected: (String) -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyGridItemScope, index: Int) {
        // The index must lie in 0 until items.size, or the list lookup throws.
        val preset = items[index]
        // Selection is an exact string match, so a current value that equals no preset id leaves
        // every cell unselected.
        val isSelected = currentAvatar == preset.id
        val modifier = Modifier
            .size(50.dp)
            .clip(CircleShape)
            .background(if (isSelected) CinemaPrimary.copy(alpha = 0.25f) else CinemaCard)
            .border(
                width = if (isSelected) 2.dp else 1.dp,
                color = if (isSelected) CinemaPrimary else CinemaBorder,
                shape = CircleShape,
            )
            .clickable {
                HapticEngine.get().perform(HapticType.SELECTION)
                // The id is reported before onDismiss runs, so the caller receives the new choice
                // while the picker is still open.
                onAvatarSelected(preset.id)
                onDismiss()
            }
        Box(
            modifier = modifier,
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = preset.emoji,
                fontSize = 24.sp,
            )
        }
    }
}
