package com.example.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.CinemaPrimary
import com.example.ui.theme.CinemaTextGray
import com.example.ui.theme.CinemaTextWhite

// Shared composable contents (button rows, dialog titles, icons) used by the settings screen.
object SettingsScreenSlots {

    // Row with the custom grid entry: tune icon and label
    internal val customGridEntry: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // This slot lambda has no RowScope receiver, so it builds its own Row to lay the icon
            // and label side by side, and CenterVertically keeps the 18.dp icon centred against
            // the 13.sp text line. The icon has a null contentDescription because the Text next to
            // it already says what the row does, so accessibility services skip the icon. Its
            // CinemaPrimary tint matches the label so both read as one accent-coloured entry.
            Icon(
                Icons.Default.Tune,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = CinemaPrimary
            )
            // This 8.dp gap matches the audit, save and apply-DNS contents. The clear-all content
            // uses 4.dp and the cache-reset content uses 6.dp, so changing one of these does not
            // change the others.
            Spacer(Modifier.width(8.dp))
            // The colour must stay CinemaPrimary to match the icon tint above. Unlike the RowScope
            // button contents, this label sets its colour itself because it is not drawn inside a
            // button that would supply one.
            Text(
                "\u0421\u0432\u043e\u044f \u0441\u0435\u0442\u043a\u0430...",
                color = CinemaPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    // Audit button content
    internal val auditButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Refresh,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = CinemaPrimary
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "\u041f\u0440\u043e\u0432\u0435\u0441\u0442\u0438 \u0430\u0443\u0434\u0438\u0442",
            color = CinemaTextWhite,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    // Save-and-apply button content
    internal val saveMirrorButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Save, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(
            "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0438 \u043f\u0440\u0438\u043c\u0435\u043d\u0438\u0442\u044c",
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    // Apply DNS button content
    internal val applyDnsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(
            "\u041f\u0440\u0438\u043c\u0435\u043d\u0438\u0442\u044c DNS",
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    // Reset button content
    internal val resetGridButtonContent: @Composable RowScope.() -> Unit = {
        Text("\u0421\u0431\u0440\u043e\u0441", color = CinemaTextGray, fontSize = 12.sp)
    }

    // Delete-file icon
    internal val deleteFileIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.DeleteOutline,
            contentDescription = "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0444\u0430\u0439\u043b",
            modifier = Modifier.size(18.dp),
            tint = Color(0xFFFF5252)
        )
    }

    // Clear-all button content
    internal val clearLibraryButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.DeleteSweep,
            contentDescription = "\u041e\u0447\u0438\u0441\u0442\u0438\u0442\u044c \u0431\u0438\u0431\u043b\u0438\u043e\u0442\u0435\u043a\u0443",
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(4.dp))
        Text(
            "\u041e\u0447\u0438\u0441\u0442\u0438\u0442\u044c \u0432\u0441\u0451",
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }

    // Cache reset button content
    internal val clearCacheButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(
            "\u0421\u0431\u0440\u043e\u0441 \u043a\u044d\u0448\u0430",
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    // Clear-library dialog title
    internal val clearLibraryDialogTitle: @Composable () -> Unit = {
        Text(
            "\u041e\u0447\u0438\u0441\u0442\u0438\u0442\u044c \u0431\u0438\u0431\u043b\u0438\u043e\u0442\u0435\u043a\u0443?",
            color = CinemaTextWhite,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }

    // Delete-all confirm button content
    internal val confirmClearLibraryButtonContent: @Composable RowScope.() -> Unit = {
        Text("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0432\u0441\u0451", fontWeight = FontWeight.Bold)
    }

    // Cancel button content of the grid dialog
    internal val gridDialogCancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0430", color = CinemaTextGray, fontSize = 14.sp)
    }

    // Apply button content of the grid dialog
    internal val gridDialogApplyButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "\u041f\u0440\u0438\u043c\u0435\u043d\u0438\u0442\u044c",
            color = Color.Black,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }

    // Cancel button content of the clear-library dialog
    internal val clearLibraryCancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0430", color = CinemaTextGray)
    }

    // Grid dialog title
    internal val gridDialogTitle: @Composable () -> Unit = {
        Text(
            "\u0421\u0435\u0442\u043a\u0430 \u043a\u0430\u0440\u0442\u043e\u0447\u0435\u043a",
            color = CinemaTextWhite,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
