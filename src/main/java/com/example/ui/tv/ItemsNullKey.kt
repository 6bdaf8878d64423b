/*
 * Key function that ignores its item and always returns null.
 */
package com.example.ui.tv

private object ItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
