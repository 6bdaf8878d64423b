/*
 * Holds a fixed set of composable slot lambdas that player screens can pass as content parameters
 * to buttons, dialogs and a Slider: labels, icons, panel titles and seek bar parts. Each value is
 * built once, when the object is first accessed, so every caller shares the same lambda instances
 * instead of creating new ones on each recomposition. Colors come from the shared Cinema theme
 * constants. The RowScope receivers mean those slots must be invoked inside a Row-based container,
 * such as a Button's content. The two SliderState slots are meant to be used together as the thumb
 * and track of one seek bar.
 */
package com.example.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material3.Icon
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.CinemaPrimary
import com.example.ui.theme.CinemaSecondary
import com.example.ui.theme.CinemaTextWhite

/**
 * The opt-in covers SliderState and the SliderDefaults Thumb and Track overloads used below, which
 * Material 3 marks experimental.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
object RezkaPlayerSlots {
    /**
     * The content description is set, so screen readers announce this 16 dp icon even when no text
     * sits next to it.
     */
    internal val systemPipIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.PictureInPicture,
            contentDescription = "Системный PiP",
            tint = CinemaPrimary,
            modifier = Modifier.size(16.dp)
        )
    }

    internal val closeButtonText: @Composable RowScope.() -> Unit = {
        Text("Закрыть", color = CinemaPrimary)
    }

    internal val qualityPanelTitle: @Composable () -> Unit = {
        Text("Качество видео", color = CinemaTextWhite)
    }

    /**
     * Draws the same text and color as closeButtonText, as do lambda2029329878 and
     * lambda658969038, so editing one close label leaves the others unchanged.
     */
    internal val lambda1216953101: @Composable RowScope.() -> Unit = {
        Text("Закрыть", color = CinemaPrimary)
    }

    /**
     * No color is given, so the label takes the content color supplied by the enclosing button.
     */
    internal val backButtonText: @Composable RowScope.() -> Unit = {
        Text("Назад")
    }

    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Закрыть", tint = CinemaTextWhite, modifier = Modifier.size(18.dp))
    }

    internal val fullscreenIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Fullscreen, contentDescription = "Развернуть на весь экран", tint = CinemaTextWhite, modifier = Modifier.size(20.dp))
    }

    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Отмена", color = CinemaTextWhite, fontSize = 14.sp)
    }

    internal val translatorPanelTitle: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The description is null because the title text beside it already names the panel, so
            // the icon is only decorative.
            Icon(
                imageVector = Icons.Default.RecordVoiceOver,
                contentDescription = null,
                tint = CinemaPrimary,
                modifier = Modifier.size(22.dp)
            )
            Spacer(Modifier.width(8.dp))
            // Bold at 18 sp, unlike the speed title, which uses default weight and size.
            Text("Выбор озвучки", color = CinemaTextWhite, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }
    }

    /**
     * The icon has no tint, so it follows the button's content color, and the 6 dp spacer keeps it
     * apart from the label.
     */
    internal val playNextButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text("Включить", fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * This button content is an icon alone, so its description is the button's only accessible
     * label; zoomInButtonContent follows the same rule.
     */
    internal val zoomOutButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Remove,
            contentDescription = "Уменьшить масштаб",
            tint = CinemaTextWhite,
            modifier = Modifier.size(16.dp)
        )
    }

    internal val zoomInButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Увеличить масштаб",
            tint = CinemaTextWhite,
            modifier = Modifier.size(16.dp)
        )
    }

    internal val lambda2029329878: @Composable RowScope.() -> Unit = {
        Text("Закрыть", color = CinemaPrimary)
    }

    internal val retryButtonText: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }

    internal val directMp4ButtonText: @Composable RowScope.() -> Unit = {
        Text("Прямой MP4")
    }

    internal val lambda658969038: @Composable RowScope.() -> Unit = {
        Text("Закрыть", color = CinemaPrimary)
    }

    /**
     * Identical to backButtonText: uncolored text that inherits the button's content color.
     */
    internal val lambda661542714: @Composable RowScope.() -> Unit = {
        Text("Назад")
    }

    /**
     * The slider state parameter is not read here. The thumb gets its own interaction source,
     * which is remembered across recompositions at this call site.
     */
    internal val seekBarThumb: @Composable (SliderState) -> Unit = {
        val interactionSource = remember { MutableInteractionSource() }
        SliderDefaults.Thumb(
            interactionSource = interactionSource,
            colors = SliderDefaults.colors(thumbColor = CinemaPrimary)
        )
    }

    /**
     * The tick colors are transparent so no step marks show, and drawStopIndicator is null so no
     * end dot is drawn. The part of the track before the thumb uses the primary color and the rest
     * uses the secondary color.
     */
    internal val seekBarTrack: @Composable (SliderState) -> Unit = { sliderState ->
        SliderDefaults.Track(
            sliderState = sliderState,
            colors = SliderDefaults.colors(
                activeTrackColor = CinemaPrimary,
                activeTickColor = Color.Transparent,
                inactiveTrackColor = CinemaSecondary,
                inactiveTickColor = Color.Transparent
            ),
            drawStopIndicator = null
        )
    }

    internal val speedPanelTitle: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Speed, contentDescription = null, tint = CinemaPrimary, modifier = Modifier.size(22.dp))
            // This title puts an explicit 8 dp Spacer between icon and text. The subtitles title
            // gets the same gap from Arrangement.spacedBy.
            Spacer(Modifier.width(8.dp))
            Text("Скорость воспроизведения", color = CinemaTextWhite)
        }
    }

    internal val subtitlesPanelTitle: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Default.Subtitles, contentDescription = null, tint = CinemaPrimary, modifier = Modifier.size(22.dp))
            // Bold like the translator title, but at the default font size.
            Text("Субтитры", color = CinemaTextWhite, fontWeight = FontWeight.Bold)
        }
    }
}
