package com.example.data

import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient

/**
 * TLS that old devices can still speak: modern TLS first, then the compatible cipher suites and
 * TLS versions, and plain HTTP for mirrors that serve no TLS.
 */
object ResilientSslEngine {
    fun configure(builder: OkHttpClient.Builder): OkHttpClient.Builder =
        builder.connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
}
