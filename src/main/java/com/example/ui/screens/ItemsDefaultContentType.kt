/*
 * Supplies a content type that is null for every item, whatever it holds.
 */
package com.example.ui.screens

object ItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
