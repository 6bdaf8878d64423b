/*
 * Loads the first catalog page for one type, section, genre and year, and publishes it through the
 * view model's state. The page replaces the loaded map. The end-of-list flag, genre and year
 * lists, discovered countries and the country-filter prefetch are then updated in that order.
 * Cancellation is rethrown. Other failures show the offline catalog when the device is offline, or
 * an error state otherwise.
 */
package com.example.ui

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import com.example.data.CountryFlags
import com.example.data.NetworkMonitor
import com.example.data.RezkaService
import com.example.data.RezkaType
import com.example.data.SectionType
import java.util.concurrent.CancellationException

internal class CatalogLoader(
    private val type: RezkaType,
    private val section: SectionType,
    private val actualGenre: String,
    private val actualYear: String,
    private val viewModel: RezkaViewModel
) {
    suspend fun load() {
        try {
            val catalog = RezkaService.getCatalog(
                type = type,
                section = section,
                genre = actualGenre,
                year = actualYear,
                page = 1
            )
            // A newer load has cancelled this one: its list is the one to show.
            currentCoroutineContext().ensureActive()
            // Clearing first makes this page replace earlier results rather than extend them;
            // items that share an id keep the last one.
            viewModel.loadedMap.clear()
            catalog.forEach { viewModel.loadedMap[it.id] = it }

            // A page shorter than 32 items means there is nothing more to load
            viewModel._isEndReached.value = catalog.size < 32
            viewModel._catalogState.value = CatalogState.Success(viewModel.loadedMap.values.toList())

            // An empty genre or year list leaves the previous value in place.
            val genres = RezkaService.getGenresForCategory(type)
            if (genres.isNotEmpty()) {
                viewModel._genresList.value = genres
            }

            val years = RezkaService.getYearsForCategory(type)
            if (years.isNotEmpty()) {
                viewModel._yearsList.value = years
            }

            // Countries come only from this first page's subtitles, and the set drops duplicates.
            val discoveredCountries = mutableSetOf<String>()
            catalog.forEach { item ->
                discoveredCountries.addAll(CountryFlags.extractCountries(item.subtitle))
            }
            if (discoveredCountries.isNotEmpty()) {
                viewModel.updateDynamicCountries(discoveredCountries)
            }

            // When a country filter is set, its prefetch runs after the new list has been
            // published.
            if (viewModel._currentCountry.value.isNotEmpty()) {
                viewModel.prefetchForCountryFilter(viewModel._currentCountry.value)
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            NetworkMonitor.handleNetworkException(e)
            val online = NetworkMonitor.isOnline.value
            if (!online) viewModel.loadOfflineCatalog() else viewModel._catalogState.value = CatalogState.Error(e.message ?: "Неизвестная ошибка")
        }
    }
}
