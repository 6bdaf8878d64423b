/*
 * Turns a list index into the content type of the page number stored there.
 */
package com.example.ui.screens

private class CommentPageItemContentType(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
