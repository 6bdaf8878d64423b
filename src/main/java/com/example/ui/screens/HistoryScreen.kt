package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.AggregatedHistoryItem
import com.example.data.RezkaItem
import com.example.ui.RezkaViewModel
import com.example.ui.haptics.hapticClickable
import com.example.ui.theme.CinemaCard
import com.example.ui.theme.CinemaPrimary
import com.example.ui.theme.CinemaSecondary
import com.example.ui.theme.CinemaTextGray
import com.example.ui.theme.CinemaTextWhite

/** The watch history: one card a title, newest first; opening it checks its series for new episodes. */
@Composable
fun HistoryScreen(viewModel: RezkaViewModel, onNavigateToDetail: (RezkaItem) -> Unit, modifier: Modifier = Modifier) {
    val history by viewModel.aggregatedHistory.collectAsState()
    val loadingMovieId = viewModel.loadingMovieId.collectAsState()
    LaunchedEffect(Unit) { viewModel.checkHistorySeriesUpdates(force = true) }
    Column(modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Text("ИСТОРИЯ", color = CinemaPrimary, fontSize = 24.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(vertical = 8.dp))
        if (history.isEmpty()) {
            Text("История пуста", color = CinemaTextGray, modifier = Modifier.padding(vertical = 24.dp))
            return
        }
        val content = HistoryItemContent(history, onNavigateToDetail, viewModel, loadingMovieId)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The card content is written against the composer (HistoryItemContent.java).
            items(history.size, key = { history[it].itemId }) { content.invoke(this, it, currentComposer, 0) }
        }
    }
}

/** A title of the history: where it was left, with which voice-over, how far; open, mark watched, delete. */
@Composable
fun HistoryCardItem(
    item: AggregatedHistoryItem,
    onClick: () -> Unit,
    onToggleWatched: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
    isLoading: Boolean
) {
    Row(
        modifier.fillMaxWidth().background(CinemaCard, RoundedCornerShape(8.dp)).hapticClickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(item.title, color = CinemaTextWhite, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            val where = if (item.isSeries) "Сезон ${item.lastSeason}, серия ${item.lastEpisode}" else "Фильм"
            Text(listOf(where, item.lastTranslator).filter { it.isNotBlank() }.joinToString(" · "), color = CinemaTextGray, fontSize = 12.sp)
            if (item.isSeries) Text("Просмотрено ${item.watchedCount} из ${item.totalCount}", color = CinemaTextGray, fontSize = 12.sp)
            LinearProgressIndicator(
                progress = { item.latestProgressFraction }, color = CinemaPrimary, trackColor = CinemaSecondary,
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
            )
        }
        Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
            if (isLoading) CircularProgressIndicator(Modifier.size(24.dp), color = CinemaPrimary)
            else IconButton(onClick = onToggleWatched) {
                if (item.isFullyWatched) Icon(Icons.Default.CheckCircle, "Снять отметку «Просмотрено»", tint = CinemaPrimary)
                else Icon(Icons.Default.RadioButtonUnchecked, "Отметить просмотренным", tint = CinemaTextGray)
            }
        }
        IconButton(onClick = onDelete) { Icon(Icons.Default.Close, "Удалить из истории", tint = CinemaTextGray) }
    }
}
