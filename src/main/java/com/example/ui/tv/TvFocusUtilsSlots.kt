/*
 * Holds one composable lambda, a small Clear icon with a spoken content description, in an
 * internal object so that TV focus helpers share a single slot value, built when the object is
 * first used.
 */
package com.example.ui.tv

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.CinemaMuted

// Shared composable lambdas used by the TV focus helpers.
internal object TvFocusUtilsSlots {
    /**
     * Fixed at 18dp with the muted tint; callers cannot change size or colour, only place it.
     */
    val clearFieldIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Clear,
            contentDescription = "Очистить",
            modifier = Modifier.size(18.dp),
            tint = CinemaMuted
        )
    }
}
