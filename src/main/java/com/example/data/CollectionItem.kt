package com.example.data

/** A thematic collection; url lists its titles. */
data class CollectionItem(
    val id: String,
    val title: String,
    val url: String,
    val imageUrl: String,
    val count: String
)

/** One page of the collections list. */
data class CollectionsPage(val items: List<CollectionItem>, val totalPages: Int)

sealed class CollectionsState {
    object Loading : CollectionsState()
    data class Success(val items: List<CollectionItem>) : CollectionsState()
    data class Error(val message: String) : CollectionsState()
}
