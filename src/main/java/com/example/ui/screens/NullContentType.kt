/*
 * Content-type function for list items that returns null for every item.
 */
package com.example.ui.screens

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null

}
