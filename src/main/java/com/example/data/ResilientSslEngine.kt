package com.example.data

import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * TLS that old devices can still speak: modern TLS first, then the compatible cipher suites and
 * TLS versions, and plain HTTP for mirrors that serve no TLS.
 */
object ResilientSslEngine {
    fun configure(builder: OkHttpClient.Builder): OkHttpClient.Builder =
        builder.connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))

    /**
     * Connects to [baseUrl] once through each TLS step of [configure] on its own, and reports each:
     * the protocol and cipher it agreed, or why it failed.
     */
    fun testFallbackValidation(baseUrl: String): String {
        if (baseUrl.startsWith("http://")) return "Зеркало $baseUrl работает без TLS: проверять нечего"
        return listOf("Современный TLS" to ConnectionSpec.MODERN_TLS, "Совместимый TLS" to ConnectionSpec.COMPATIBLE_TLS).joinToString("\n") { (name, spec) ->
            val client = RezkaService.testPingClient.newBuilder().connectionSpecs(listOf(spec)).build()
            val result = try {
                client.newCall(Request.Builder().url("$baseUrl/").build()).execute().use { response ->
                    val handshake = response.handshake
                    if (handshake == null) "ответ без TLS" else "OK (${handshake.tlsVersion.javaName}, ${handshake.cipherSuite.javaName})"
                }
            } catch (e: SSLPeerUnverifiedException) {
                "сертификат не подтверждён: ${e.message}"
            } catch (e: SSLHandshakeException) {
                "рукопожатие не удалось: ${e.cause?.message ?: e.message}"
            } catch (e: Exception) {
                "ошибка: ${e.message}"
            }
            "$name: $result"
        }
    }
}
