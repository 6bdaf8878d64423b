package com.example

import java.io.File
import java.net.URL

/** Runs a stand-in (stubs/site/site.py, the site, unless [script] names another) on 127.0.0.1 for the tests of one class. */
class SiteStub(script: String = "stubs/site/site.py", vararg args: String) : AutoCloseable {
    private val process = ProcessBuilder(listOf("python3", File(script).absolutePath) + args)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    val port: Int = process.inputStream.bufferedReader().readLine().removePrefix("PORT ").trim().toInt()
    val baseUrl = (if ("--tls" in args) "https" else "http") + "://127.0.0.1:$port"

    /** A test control of the stub, such as the site's botcheck?count=N, reset, hits. */
    fun control(path: String): String = URL("$baseUrl/__stub/$path").readText()

    override fun close() { process.destroy() }
}
