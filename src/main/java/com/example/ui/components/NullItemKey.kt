/*
 * A function that ignores its argument and always returns null.
 */
package com.example.ui.components

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(idx: Any?): Nothing? = null
}
