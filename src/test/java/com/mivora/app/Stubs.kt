package com.mivora.app

import java.io.Closeable
import java.io.File

/** A stand-in server from stubs/, started as a child process on a free loopback port. */
class StubServer(vararg args: String) : Closeable {
    private val process: Process = ProcessBuilder(listOf("python3") + args)
        .directory(File(System.getProperty("user.dir")))
        .redirectError(ProcessBuilder.Redirect.INHERIT)
        .start()

    /** The address the stand-in printed first, e.g. `http://127.0.0.1:41234/work`. */
    val url: String = process.inputStream.bufferedReader().readLine()?.removePrefix("listening ")?.trim()
        ?: error("stand-in did not start: ${args.joinToString(" ")}")

    override fun close() {
        process.destroy()
    }

    companion object {
        fun hub(mount: String = "/work") = StubServer("stubs/agent_server.py", "--role", "hub", "--port", "0", "--mount", mount)
        fun node(mount: String = "/work") = StubServer("stubs/agent_server.py", "--role", "node", "--port", "0", "--mount", mount)
        fun relay() = StubServer("stubs/push_relay.py", "--port", "0")
    }
}
