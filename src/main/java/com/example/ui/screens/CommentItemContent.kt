/*
 * Renders one comment row of a lazy list from its index. The comment is looked up in the list
 * given at construction, shifted right by its nesting depth, given a thin guide bar when nested,
 * and wrapped in a dark rounded card whose body DetailScreenCardContent draws.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.CommentItem
import com.example.ui.theme.CinemaDark
import com.example.ui.theme.CinemaSecondary

internal class CommentItemContent(
    private val items: List<CommentItem>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            // The index comes from the lazy list and must be below items.size, or this throws.
            val item = items[index]
        // Nested replies are shifted right, capped at three levels
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = (item.indent.coerceAtMost(3) * 14).dp),
            verticalAlignment = Alignment.Top
        ) {
            // Indent visual guide
            if (item.indent > 0) {
                // The bar is a fixed 48dp tall whatever the card's height. It shows for any
                // positive indent, while the padding stops at indent 3: indent 5 gives 3 × 14 =
                // 42dp.
                Box(
                    modifier = Modifier
                        .width(2.dp)
                        .height(48.dp)
                        .background(CinemaSecondary.copy(alpha = 0.5f))
                )
                Spacer(modifier = Modifier.width(8.dp))
            }
            
            // weight(1f) lets the card take whatever width is left after the padding and the bar.
            Card(
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = CinemaDark)
            ) {
                DetailScreenCardContent(item)
            }
        }
    }
}
