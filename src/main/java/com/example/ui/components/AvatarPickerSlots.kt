/*
 * Prebuilt composable slot lambdas for an avatar picker: a close icon and the icon-plus-label
 * content of a remove-avatar button, kept as values so callers can pass them straight into slot
 * parameters.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.CinemaPrimary
import com.example.ui.theme.CinemaTextGray

internal object AvatarPickerSlots {
  /**
   * The icon carries a content description because it stands alone, so accessibility services can
   * announce it.
   */
  internal val closeIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = "Закрыть",
      tint = CinemaTextGray
    )
  }

  /**
   * The RowScope receiver means this can only be passed to a slot that provides a row scope. The
   * icon's description is null because the text beside it already labels the action.
   */
  internal val removeAvatarButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Default.Delete,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
      tint = CinemaPrimary
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(
      text = "Удалить аватар",
      color = CinemaPrimary,
      fontSize = 13.sp
    )
  }
}
