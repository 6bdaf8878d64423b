/*
 * Starts the app and holds its navigation. onCreate sets up the haptic engine, RezkaService, the
 * saved sign-in, the network watcher and the local database in that order. It then builds the view
 * model through a factory and puts AppRoot inside the theme. AppRoot keeps which screen is open in
 * four saveable values and picks one screen from them by a fixed precedence: a person page over a
 * title, a title over a collection, and a collection over the root. The root is one TV screen when
 * TV mode applies, otherwise the bottom bar's destination.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import android.app.UiModeManager
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.data.FirebaseSyncManager
import com.example.data.NetworkMonitor
import com.example.data.RezkaDatabase
import com.example.data.RezkaItem
import com.example.data.RezkaRepository
import com.example.data.RezkaService
import com.example.ui.RezkaViewModel
import com.example.ui.effects.SnowfallOverlay
import com.example.ui.haptics.HapticEngine
import com.example.ui.haptics.HapticIntensity
import com.example.ui.screens.CatalogScreen
import com.example.ui.screens.DetailScreen
import com.example.ui.screens.FavoritesScreen
import com.example.ui.screens.HistoryScreen
import com.example.ui.screens.PersonScreen
import com.example.ui.screens.SettingsScreen
import com.example.ui.screens.ThematicScreen
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.tv.LocalTvShowCursor
import com.example.ui.tv.TvMainScreen
import com.example.ui.tv.TvNavDestination

/** The app's start: the root with its four destinations, inside the app theme. */
class MainActivity : ComponentActivity() {
    /**
     * Both fields are set in onCreate, and reading either before that throws, as both are
     * lateinit.
     */
    lateinit var repository: RezkaRepository
    lateinit var viewModel: RezkaViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HapticEngine.init(this)
        RezkaService.init(this)
        // The stored value is matched against each intensity's key, and an empty or unknown value
        // leaves MEDIUM. It reads a setting, so it comes after RezkaService.init.
        HapticEngine.get().intensity = HapticIntensity.entries.firstOrNull { it.key == RezkaService.getSetting("haptic_intensity", "") } ?: HapticIntensity.MEDIUM
        // restore reads the saved name and avatar through RezkaService.getSetting, so it runs
        // after RezkaService.init.
        FirebaseSyncManager.restore()
        NetworkMonitor.init(this)
        repository = RezkaRepository(RezkaDatabase.open(this))
        // After a configuration change the provider returns the existing view model, so the
        // initializer runs only once and that view model keeps the repository it was built with.
        viewModel = ViewModelProvider(this, viewModelFactory { initializer { RezkaViewModel(repository) } })[RezkaViewModel::class.java]
        setContent {
            MyApplicationTheme {
                AppRoot(viewModel)
            }
        }
    }
}

@Composable
fun AppRoot(viewModel: RezkaViewModel) {
    // These values survive recreation. A non-null personUrl, detailItem or thematic (title to url)
    // puts that screen over the root, and destination picks the root screen.
    var destination by rememberSaveable { mutableStateOf(TvNavDestination.CATALOG) }
    var thematic by rememberSaveable { mutableStateOf<Pair<String, String>?>(null) }
    var detailItem by rememberSaveable { mutableStateOf<RezkaItem?>(null) }
    var personUrl by rememberSaveable { mutableStateOf<String?>(null) }
    // personUrl is cleared because a person page would otherwise stay above the newly opened
    // title.
    val openDetail = { item: RezkaItem -> viewModel.openDetail(item); detailItem = item; personUrl = null }
    // Keeps the catalogue's and an open list's saved state (collections shown, search text, scroll) while a screen is over them.
    val screens = rememberSaveableStateHolder()
    // The stored TV-mode preference decides; "auto" follows the device's UI mode.
    val tvMode by RezkaService.settingFlow("tv_mode", "auto").collectAsState()
    val context = LocalContext.current
    // "on" and "off" force the mode. Any other value asks UiModeManager, and a missing manager
    // yields false because null never equals the TV constant.
    val isTvMode = when (tvMode) {
        "on" -> true
        "off" -> false
        else -> context.getSystemService(UiModeManager::class.java)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }
    val content = @Composable {
        // These local copies let the null checks below smart-cast, which delegated state variables
        // do not allow.
        val open = thematic
        val openItem = detailItem
        val openPerson = personUrl
        when {
            // Back from a person clears only personUrl, so a title that was open under it comes
            // back.
            openPerson != null -> PersonScreen(openPerson, viewModel, onBack = { personUrl = null }, onNavigateToDetail = openDetail)
            openItem != null -> DetailScreen(openItem, viewModel, onBack = { detailItem = null }, onNavigateToPerson = { personUrl = it }, isTvMode = isTvMode)
            // Each collection url gets its own saved slot. Back removes the slot so reopening
            // starts fresh, while a title opened from here leaves it in place, so returning
            // restores the scroll.
            open != null -> screens.SaveableStateProvider("thematic ${open.second}") {
                ThematicScreen(
                    open.first, open.second, viewModel, onBack = { screens.removeState("thematic ${open.second}"); thematic = null },
                    onNavigateToDetail = openDetail, isTvMode = isTvMode
                )
            }
            // In TV mode, TvMainScreen receives destination and its setter and draws its own
            // navigation.
            isTvMode -> screens.SaveableStateProvider("tv") {
                TvMainScreen(viewModel, destination, { destination = it }, openDetail, { title, url -> thematic = title to url })
            }
            destination == TvNavDestination.CATALOG -> screens.SaveableStateProvider("catalog") {
                CatalogScreen(
                    viewModel, onNavigateToDetail = openDetail, onNavigateToThematic = { title, url -> thematic = title to url },
                    onNavigateToSettings = { destination = TvNavDestination.SETTINGS }
                )
            }
            // Favorites and History are not in the holder, so their saved state is dropped when
            // another screen replaces them.
            destination == TvNavDestination.FAVORITES -> FavoritesScreen(viewModel, onNavigateToDetail = openDetail)
            destination == TvNavDestination.HISTORY -> HistoryScreen(viewModel, onNavigateToDetail = openDetail)
            else -> SettingsScreen(viewModel)
        }
    }
    Box(Modifier.fillMaxSize()) {
        val isPlayerActive by viewModel.isPlayerActive.collectAsState()
        // Descendants read isTvMode through LocalTvShowCursor.
        CompositionLocalProvider(LocalTvShowCursor provides isTvMode) {
            if (isTvMode) Box(Modifier.fillMaxSize()) { content() }
            else Scaffold(
                bottomBar = {
                    // The player takes the whole screen.
                    if (!isPlayerActive) NavigationBar {
                        // Choosing any item, the current one included, clears all three overlays
                        // so the chosen root screen shows.
                        TvNavDestination.entries.forEach { dest ->
                            NavigationBarItem(
                                selected = dest == destination,
                                onClick = { destination = dest; thematic = null; detailItem = null; personUrl = null },
                                icon = { Icon(dest.icon, contentDescription = null) },
                                label = { Text(dest.title) }
                            )
                        }
                    }
                }
            ) { padding -> Box(Modifier.padding(padding).fillMaxSize()) { content() } }
        }
        // The overlay is drawn after the content in the same Box, so it sits above every screen
        // and the bar.
        SnowfallOverlay(shouldShow = true)
    }
}
