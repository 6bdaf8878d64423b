package com.example.data

/** One comment; [indent] is its reply depth, 0 for a comment that answers nobody. */
data class CommentItem(val id: String, val author: String, val date: String, val text: String, val indent: Int)

/** One page of a title's comments, with the paging that the site's navigation gives. */
data class CommentsResult(
    val comments: List<CommentItem>,
    val page: Int,
    val totalPages: Int,
    val hasMore: Boolean,
    val totalCommentsCount: Int
)
