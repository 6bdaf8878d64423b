/*
 * Turns a list index into the key of the page number stored there.
 */
package com.example.ui.screens

private class CommentPageItemKey(
    private val key: (Int) -> Any,
    private val items: List<Int>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
