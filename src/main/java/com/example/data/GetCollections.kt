package com.example.data

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Первая страница грузится сразу, остальные страницы (2..totalPages) догружаются
 * параллельно через [coroutineScope] + async. Непустой результат кэшируется.
 */

suspend fun getCollections(fetchAll: Boolean): List<CollectionItem> {

    // Fetching everything and fetching only page one are cached under separate keys, so one never
    // answers for the other.
    val cacheKey = if (fetchAll) "collections-all" else "collections-1"

    RezkaService.collectionsCache[cacheKey]?.let { return it }



    //  Первая страница — грузим сразу

    val firstPage = RezkaService.fetchCollectionsPage(1)

    val firstItems = firstPage.items

    val totalPages = firstPage.totalPages



    // Если не загрузка всего или только 1 страница — остальные не нужны

    if (!fetchAll || totalPages <= 1) {

        if (firstItems.isNotEmpty()) {

            RezkaService.collectionsCache[cacheKey] = firstItems

        }

        return firstItems

    }



    //  Страницы 2..totalPages — догружаем ПАРАЛЛЕЛЬНО

    val outItems = ArrayList<CollectionItem>(firstItems.size * totalPages)

    outItems.addAll(firstItems)



    // If any page fails, coroutineScope cancels the rest and rethrows, so nothing is cached.
    // awaitAll keeps page order.
    coroutineScope {

        (2..totalPages)
            .map { page -> async { RezkaService.fetchCollectionsPage(page).items } }
            .awaitAll()
            .forEach { outItems.addAll(it) }

    }



    // Empty results are never cached, so the next call fetches again.
    if (outItems.isNotEmpty()) {

        RezkaService.collectionsCache[cacheKey] = outItems

    }

    return outItems

}
