/*
 * Keeps composable slot lambdas for the TV main screen as vals of an internal object, so each
 * lambda is built once, when the object is first used, and every caller shares that instance. The
 * receiver types limit where each can be passed: RowScope lambdas only fit a row-style content
 * slot such as a button's, and the LazyGridItemScope lambda only fits a lazy grid item. The rest
 * take no receiver and suit any icon slot.
 */
package com.example.ui.tv

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.CinemaPrimary
import com.example.ui.theme.CinemaTextGray

// Shared composable lambdas used by the TV main screen.
internal object TvMainScreenSlots {
    /**
     * Row content showing the retry label. unusedRetryButtonLabel renders the identical text.
     */
    val retryButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }

    val unusedRetryButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }

    /**
     * The Box fills the cell's width with 16dp of vertical padding, so the 32dp spinner is centred
     * horizontally within whatever width the grid gives this item.
     */
    val loadingMoreIndicator: @Composable LazyGridItemScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(modifier = Modifier.size(32.dp), color = CinemaPrimary)
        }
    }

    /**
     * The null contentDescription marks the check as decorative, so accessibility services skip
     * it.
     */
    val selectedOptionCheck: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = CinemaPrimary
        )
    }

    /**
     * Matches the clear icon in TvFocusUtilsSlots in purpose and description text but uses the
     * Close glyph at 16dp with a gray tint.
     */
    val clearSearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Очистить",
            modifier = Modifier.size(16.dp),
            tint = CinemaTextGray
        )
    }
}
