package com.example.data

/** Checks behind secure connections that the device can get wrong. */
object NetworkSecurityEngine {
    /** No certificate the mirrors use is older than this (1 January 2025, UTC). */
    private const val EARLIEST_VALID_TIME_MS = 1_735_689_600_000L

    /** Whether the device's clock is set before that, so that certificates look not yet valid. */
    fun isSystemClockDesynchronized(): Boolean = System.currentTimeMillis() < EARLIEST_VALID_TIME_MS
}
