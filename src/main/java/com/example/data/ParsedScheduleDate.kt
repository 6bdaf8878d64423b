/*
 * Holds a schedule date's day, month and year, and whether it is released.
 */
package com.example.data

data class ParsedScheduleDate(
    val day: Int,
    val month: Int,
    val year: Int,
    val isReleased: Boolean
) {
    /**
     * Packs the date as YYYYMMDD, e.g. day 5, month 3, year 2024 gives 20240305; numeric order
     * matches date order only while day < 100 and month < 100.
     */
    fun getDateNum(): Int = year * 10000 + month * 100 + day
}
