/*
 * Gives null for every index, so the lazy list uses position-based keys.
 */
package com.example.ui.screens

private object CommentPageNullKey : (Int) -> Any? {
    override fun invoke(index: Int): Any? = null
}
