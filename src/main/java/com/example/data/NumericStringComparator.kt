package com.example.data

// Orders strings by their integer value; strings that are not integers count as 0.
class NumericStringComparator<T> : Comparator<T> {
    /**
     * A non-String element throws ClassCastException, and numbers beyond the Int range count as 0.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as String).toIntOrNull() ?: 0, (b as String).toIntOrNull() ?: 0)
}
