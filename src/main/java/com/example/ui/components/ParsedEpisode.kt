/*
 * Pairs a ScheduleItem with a day, month and year held as plain integers.
 */
package com.example.ui.components

import com.example.data.ScheduleItem

data class ParsedEpisode(val day: Int, val month: Int, val year: Int, val item: ScheduleItem)
