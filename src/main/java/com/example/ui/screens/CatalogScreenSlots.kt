package com.example.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.CinemaMuted
import com.example.ui.theme.CinemaPrimary
import com.example.ui.theme.CinemaTextGray
import com.example.ui.theme.CinemaTextWhite

/**
 * Each lambda is created once and held in a val, so every recomposition passes the same instance
 * and slot parameters compare as unchanged.
 */
object CatalogScreenSlots {
    val searchPlaceholderText: @Composable () -> Unit = { 
        Text("Поиск фильмов, сериалов, аниме...", color = CinemaMuted)
    }
    val searchIcon: @Composable () -> Unit = { 
        Icon(Icons.Default.Search, "Поиск", tint = CinemaPrimary)
    }
    val clearIcon: @Composable () -> Unit = { 
        Icon(Icons.Default.Close, "Очистить", Modifier.size(18.dp), CinemaTextGray)
    }
    val removeFromHistoryIcon: @Composable () -> Unit = { 
        Icon(Icons.Default.Close, "Удалить из истории", Modifier.size(14.dp), CinemaTextGray)
    }
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so these values
     * can be passed straight to them.
     */
    val retryButtonContent: @Composable RowScope.() -> Unit = { 
        Text("Повторить") 
    }
    /**
     * The icon's description is null because the text beside it already labels the button for
     * accessibility services.
     */
    val retryButtonWithIconContent: @Composable RowScope.() -> Unit = { 
        Icon(Icons.Default.Refresh, null, Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp)) 
        Text("Повторить") 
    }
    val offlineButtonContent: @Composable RowScope.() -> Unit = { 
        Text("Оффлайн") 
    }
    val checkNetworkButtonContent: @Composable RowScope.() -> Unit = { 
        Icon(Icons.Default.Refresh, null, Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp)) 
        Text("Проверить сеть") 
    }
    val settingsOutlinedButtonContent: @Composable RowScope.() -> Unit = { 
        Text("Настройки", color = CinemaTextWhite) 
    }
    /**
     * The LazyGridItemScope receiver lets this serve as grid item content. fillMaxWidth
     * centers the spinner across the item's width.
     */
    val loadingItem: @Composable LazyGridItemScope.() -> Unit = {
        Box(
            Modifier.fillMaxWidth().padding(vertical = 16.dp), 
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(32.dp), 
                color = CinemaPrimary, 
                strokeWidth = 3.dp
            )
        }
    }
}
