/*
 * Wraps a TransportChannel as a blocking Okio Sink. Each write moves bytes from the Okio buffer
 * into a reusable heap ByteBuffer in chunks of at most 256 KiB, then blocks the thread in
 * runBlocking until the channel takes each chunk. The scratch buffer grows from 64 KiB only when a
 * chunk needs more room. flush and close do nothing, which leaves the channel open.
 */
package com.bravevik.kadb.transport

import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okio.Buffer
import okio.Sink
import okio.Timeout

private const val SINK_DEFAULT_SCRATCH = 64 * 1024
private const val SINK_MAX_SCRATCH = 256 * 1024

/**
 * Adapts this [TransportChannel] into a blocking Okio [Sink].
 */
fun TransportChannel.asOkioSink(writeTimeoutMs: Long): Sink = object : Sink {
    private val timeout: Timeout = Timeout().apply {
        if (writeTimeoutMs > 0) {
            timeout(writeTimeoutMs, TimeUnit.MILLISECONDS)
        }
    }

    private var scratch: ByteBuffer = ByteBuffer.allocate(SINK_DEFAULT_SCRATCH)

    override fun timeout(): Timeout = timeout

    override fun write(source: Buffer, byteCount: Long) {
        var remaining = byteCount
        while (remaining > 0) {
            // For a byteCount of 300000, the first pass requests 262144 bytes and the second pass
            // requests 37856.
            val request = remaining.coerceAtMost(SINK_MAX_SCRATCH.toLong()).toInt()
            ensureCapacity(request)
            val array = scratch.array()
            val offset = scratch.arrayOffset()
            val read = source.read(array, offset, request)
            require(read > 0) { "Unexpected EOF while reading from buffer" }
            scratch.clear()
            scratch.put(array, offset, read)
            scratch.flip()
            runBlocking {
                // This call repeats because a single channel write may accept only part of the
                // buffer.
                while (scratch.hasRemaining()) {
                    this@asOkioSink.write(scratch, writeTimeoutMs, TimeUnit.MILLISECONDS)
                }
            }
            remaining -= read
        }
    }

    private fun ensureCapacity(required: Int) {
        if (scratch.capacity() >= required) return
        val newCap = required
            .coerceAtMost(SINK_MAX_SCRATCH)
            .coerceAtLeast(scratch.capacity() * 2)
        scratch = ByteBuffer.allocate(newCap)
    }

    override fun flush() {}

    override fun close() {}
}
