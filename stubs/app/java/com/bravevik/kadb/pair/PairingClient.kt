// Stand-in for kadb's SPAKE2/TLS pairing client: sends the code in plain text to the TV stand-in's pairing port.
package com.bravevik.kadb.pair

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

object PairingClient {
    /** Sends [code] to the pairing port; returns the TV's answer, or throws [IOException] with it when refused. */
    fun pair(host: String, port: Int, code: String, timeoutMs: Int): String = Socket().use { socket ->
        socket.connect(InetSocketAddress(host, port), timeoutMs)
        socket.soTimeout = timeoutMs
        socket.getOutputStream().write("PAIR $code\n".toByteArray())
        val answer = socket.getInputStream().bufferedReader().readLine() ?: throw IOException("配对端口未应答")
        if (!answer.startsWith("OK ")) throw IOException(answer.removePrefix("FAIL ").ifBlank { "配对被拒绝" })
        answer.removePrefix("OK ")
    }
}
