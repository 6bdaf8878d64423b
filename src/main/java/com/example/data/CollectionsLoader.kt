package com.example.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// === КОЛЛЕКЦИИ ===

/**
 * Загрузка одной страницы подборок; при ошибке возвращает пустой список
 */
private suspend fun fetchCollectionPageItems(page: Int): List<CollectionItem> {
    // Errors become an empty page so that one failure does not fail awaitAll for the other pages.
    return try {
        RezkaService.fetchCollectionsPage(page).items
    } catch (e: Exception) {
        Log.w("RezkaService", "Ошибка загрузки страницы подборок $page", e)
        emptyList()
    }
}

/**
 * Параллельная загрузка дополнительных страниц коллекций
 */
private suspend fun CoroutineScope.collectCollectionPages(
    totalPages: Int,
    allItems: MutableList<CollectionItem>
) {
    // Page 1 is expected in allItems already. A totalPages of 1 or less gives an empty range and
    // no requests.
    val extraPages = (2..totalPages).map { page ->
        async(Dispatchers.IO) { fetchCollectionPageItems(page) }
    }.awaitAll()
    extraPages.forEach { pageItems ->
        pageItems.forEach { item ->
            if (allItems.none { it.id == item.id || it.url == item.url }) {
                allItems.add(item)
            }
        }
    }
}
