package com.example

import java.io.File
import java.net.URL

/** Runs stubs/site/site.py, the stand-in site, on 127.0.0.1 for the tests of one class. */
class SiteStub : AutoCloseable {
    private val process = ProcessBuilder("python3", File("stubs/site/site.py").absolutePath)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    val port: Int = process.inputStream.bufferedReader().readLine().removePrefix("PORT ").trim().toInt()
    val baseUrl = "http://127.0.0.1:$port"

    /** A test control of the stub: botcheck?count=N, reset, hits. */
    fun control(path: String): String = URL("$baseUrl/__stub/$path").readText()

    override fun close() { process.destroy() }
}
