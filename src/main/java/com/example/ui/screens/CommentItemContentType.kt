/*
 * Turns a list index into the content type of the comment stored there.
 */
package com.example.ui.screens

import com.example.data.CommentItem

private class CommentItemContentType(
    private val contentType: (CommentItem) -> Any?,
    private val items: List<CommentItem>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
