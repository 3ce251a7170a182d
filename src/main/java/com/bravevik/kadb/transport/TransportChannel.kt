package com.bravevik.kadb.transport

import java.io.Closeable
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A byte channel to the device; [asOkioSource] and [asOkioSink] adapt it for ADB framing. */
interface TransportChannel : Closeable {
    /** Reads into [dst]; returns the count, or -1 at end of stream. A timeout of 0 keeps the channel's own. */
    suspend fun read(dst: ByteBuffer, timeout: Long, unit: TimeUnit): Int

    /** Writes from [src]; returns the count written. */
    suspend fun write(src: ByteBuffer, timeout: Long, unit: TimeUnit): Int
}

/** [TransportChannel] over a blocking TCP socket, its I/O run on Dispatchers.IO. */
class SocketTransportChannel(val socket: Socket) : TransportChannel {
    private val input = socket.getInputStream()
    private val output = socket.getOutputStream()

    override suspend fun read(dst: ByteBuffer, timeout: Long, unit: TimeUnit): Int = withContext(Dispatchers.IO) {
        if (timeout > 0) socket.soTimeout = unit.toMillis(timeout).toInt()
        if (dst.hasArray()) {
            input.read(dst.array(), dst.arrayOffset() + dst.position(), dst.remaining()).also { if (it > 0) dst.position(dst.position() + it) }
        } else {
            val bytes = ByteArray(dst.remaining())
            input.read(bytes).also { if (it > 0) dst.put(bytes, 0, it) }
        }
    }

    override suspend fun write(src: ByteBuffer, timeout: Long, unit: TimeUnit): Int = withContext(Dispatchers.IO) {
        val n = src.remaining()
        if (src.hasArray()) output.write(src.array(), src.arrayOffset() + src.position(), n).also { src.position(src.limit()) }
        else output.write(ByteArray(n).also { src.get(it) })
        n
    }

    override fun close() = socket.close()

    companion object {
        fun open(host: String, port: Int, timeoutMs: Int) =
            SocketTransportChannel(Socket().apply { tcpNoDelay = true; connect(InetSocketAddress(host, port), timeoutMs) })
    }
}
