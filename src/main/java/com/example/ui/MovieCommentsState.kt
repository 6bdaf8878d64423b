package com.example.ui

import com.example.data.CommentItem

/** The open title's comments: the page shown, the paging, and what is loading. */
data class MovieCommentsState(
    val comments: List<CommentItem> = emptyList(),
    val currentPage: Int = 1,
    val totalPages: Int = 1,
    val totalCount: Int = 0,
    val hasMore: Boolean = false,
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val isLoadingPage: Boolean = false
)
