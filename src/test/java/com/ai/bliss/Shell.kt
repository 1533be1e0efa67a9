package com.ai.bliss

import host.Host
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** The start program's host, started as Android starts the app; each run gives the new output lines. */
class Shell(link: String? = null) {
    private val buffer = ByteArrayOutputStream()
    private var seen = 0
    val host = Host(PrintStream(buffer, true))
    val activity: MainActivity = host.start(link)

    init {
        run() // what the start printed
    }

    fun run(vararg commands: String): List<String> {
        commands.forEach { host.command(it) }
        val text = buffer.toString()
        val lines = text.substring(seen).lines().filter { it.isNotEmpty() }
        seen = text.length
        return lines
    }
}
