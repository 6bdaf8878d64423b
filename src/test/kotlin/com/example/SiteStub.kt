package com.example

import java.io.File
import java.net.URL

/** Runs a stand-in (stubs/site/site.py, the site, unless [script] names another) on 127.0.0.1 for the tests of one class. */
class SiteStub(script: String = "stubs/site/site.py") : AutoCloseable {
    private val process = ProcessBuilder("python3", File(script).absolutePath)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    val port: Int = process.inputStream.bufferedReader().readLine().removePrefix("PORT ").trim().toInt()
    val baseUrl = "http://127.0.0.1:$port"

    /** A test control of the stub, such as the site's botcheck?count=N, reset, hits. */
    fun control(path: String): String = URL("$baseUrl/__stub/$path").readText()

    override fun close() { process.destroy() }
}
