/*
 * Wraps a TransportChannel as a blocking Okio Source. Each read fills a reusable heap ByteBuffer
 * once from the channel inside runBlocking and copies whatever arrived into the Okio buffer. A
 * single read returns at most 256 KiB and possibly fewer bytes than requested. The scratch buffer
 * grows from 64 KiB only when a request needs more room, and close leaves the channel open.
 */
package com.bravevik.kadb.transport

import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okio.Buffer
import okio.Source
import okio.Timeout

private const val SOURCE_DEFAULT_SCRATCH = 64 * 1024
private const val SOURCE_MAX_SCRATCH = 256 * 1024

/**
 * Adapts this [TransportChannel] into a blocking Okio [Source].
 */
fun TransportChannel.asOkioSource(readTimeoutMs: Long): Source = object : Source {
    private val timeout: Timeout = Timeout().apply {
        if (readTimeoutMs > 0) {
            timeout(readTimeoutMs, TimeUnit.MILLISECONDS)
        }
    }

    private var scratch: ByteBuffer = ByteBuffer.allocate(SOURCE_DEFAULT_SCRATCH)

    override fun timeout(): Timeout = timeout

    override fun read(sink: Buffer, byteCount: Long): Long {
        if (byteCount == 0L) return 0L
        val request = byteCount.coerceAtMost(SOURCE_MAX_SCRATCH.toLong()).toInt()
        ensureCapacity(request)
        scratch.clear()
        // Capping the limit keeps the channel from delivering more bytes than the caller asked
        // for, since the buffer may be larger than the request; a byteCount of 1000000 reads at
        // most 262144 bytes.
        scratch.limit(request)
        val bytesRead = runBlocking<Int> {
            this@asOkioSource.read(scratch, readTimeoutMs, TimeUnit.MILLISECONDS)
        }
        // A negative count from the channel is reported as Okio's end-of-stream value, -1.
        if (bytesRead < 0) return -1L
        scratch.flip()
        if (scratch.hasArray()) {
            sink.write(scratch.array(), scratch.arrayOffset(), bytesRead)
        } else {
            val tmp = ByteArray(bytesRead)
            scratch.get(tmp)
            sink.write(tmp)
        }
        return bytesRead.toLong()
    }

    private fun ensureCapacity(required: Int) {
        if (scratch.capacity() >= required) return
        val newCap = required
            .coerceAtMost(SOURCE_MAX_SCRATCH)
            .coerceAtLeast(scratch.capacity() * 2)
        scratch = ByteBuffer.allocate(newCap)
    }

    override fun close() {}
}
