/*
 * Key function that returns null for every item it is given.
 */
package com.example.ui.screens

object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
