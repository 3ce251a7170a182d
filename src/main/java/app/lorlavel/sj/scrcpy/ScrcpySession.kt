/*
 * Mirrors the TV by pushing the scrcpy server jar, starting it through a shell stream, then
 * reading its video socket and feeding each packet to a MediaCodec decoder that renders to
 * surface. run blocks its caller for the whole session. close, called from another thread, ends
 * the session by closing the streams run opened. orThrow turns every repository Failure into an
 * IOException.
 */
package app.lorlavel.sj.scrcpy

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import app.lorlavel.sj.AppServices
import app.lorlavel.sj.diagnostics.DiagnosticLog
import app.lorlavel.sj.model.AdbOperationResult
import app.lorlavel.sj.repository.AdbRepository
import dadb.AdbStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import kotlinx.coroutines.delay

/** 一次 scrcpy 镜像：推送并启动电视端服务，读取视频流并用 MediaCodec 解码到 [surface]。 */
class ScrcpySession(
    private val repository: AdbRepository = AppServices.adbRepository,
    private val log: DiagnosticLog = AppServices.diagnosticLog,
    private val serverJar: File = File(AppServices.context.filesDir, "scrcpy-server.jar")
) : Closeable {
    /**
     * Read once when the codec is configured; setting it later does not reach a session already
     * running.
     */
    @Volatile var surface: Surface? = null
    /**
     * Volatile, so close sees the streams that run has opened.
     */
    @Volatile private var streams = emptyList<AdbStream>()

    /** Starts the server, hands the stream's device info to [onInfo], then decodes until the stream ends or is closed. */
    suspend fun run(options: ScrcpyOptions, onInfo: (ScrcpyDeviceInfo) -> Unit) {
        log.add("scrcpy 参数：${options.diagnosticText()}")
        if (!serverJar.exists()) serverJar.createNewFile()
        repository.push(serverJar, SERVER_PATH).orThrow()
        streams = listOf(repository.openStream(
            "shell:CLASSPATH=$SERVER_PATH app_process / com.genymobile.scrcpy.Server 2.7 tunnel_forward=true audio=false " +
                "control=false max_size=${options.maxSize} max_fps=${options.maxFps} video_bit_rate=${options.videoBitRate}"
        ).orThrow())
        // The server may not be listening yet: retry for about two seconds.
        var video = repository.openStream(VIDEO)
        // Up to 20 retries 100 ms apart, 21 attempts in all.
        repeat(20) { if (video is AdbOperationResult.Failure) { delay(100); video = repository.openStream(VIDEO) } }
        val source = video.orThrow().also { streams = streams + it }.source
        // The first byte is read and discarded.
        source.readByte()
        // A 64-byte, zero-padded UTF-8 name, then an int, in that order.
        onInfo(ScrcpyDeviceInfo(source.readByteArray(64).toString(Charsets.UTF_8).trimEnd('\u0000'), source.readInt()))
        // The next two ints are the width and the height.
        val format = MediaFormat.createVideoFormat(AVC, source.readInt(), source.readInt())
        val codec = MediaCodec.createDecoderByType(AVC)
        try {
            codec.configure(format, surface, null, 0)
            codec.start()
            val info = MediaCodec.BufferInfo()
            // Packet: u64 pts with flags (bit 63 = codec config), u32 size, payload.
            while (!source.exhausted()) {
                val ptsFlags = source.readLong()
                val packet = source.readByteArray(source.readInt().toLong())
                // -1 waits for a free input buffer with no timeout.
                val index = codec.dequeueInputBuffer(-1)
                codec.getInputBuffer(index)!!.put(packet)
                // Bit 63 set makes the Long negative, which marks codec config data.
                val flags = if (ptsFlags < 0) MediaCodec.BUFFER_FLAG_CODEC_CONFIG else 0
                // The mask keeps the low 62 bits, clearing both flag bits from the timestamp.
                codec.queueInputBuffer(index, 0, packet.size, ptsFlags and ((1L shl 62) - 1), flags)
                while (true) {
                    val out = codec.dequeueOutputBuffer(info, 0)
                    // Drains every ready frame to the surface without waiting; a format change
                    // keeps the drain going, and any other negative code ends it.
                    if (out >= 0) codec.releaseOutputBuffer(out, true) else if (out != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) break
                }
            }
        } finally {
            // Released whether decoding ends normally or by an exception, such as a closed stream.
            codec.release()
        }
    }

    /** Closes the video stream and the server's shell stream, which stops the server. */
    override fun close() {
        streams.forEach { runCatching { it.close() } }
        streams = emptyList()
    }

    private fun <T> AdbOperationResult<T>.orThrow(): T = when (this) {
        is AdbOperationResult.Success -> data
        is AdbOperationResult.Failure -> throw IOException(message)
    }

    private companion object {
        const val SERVER_PATH = "/data/local/tmp/scrcpy-server.jar"
        const val VIDEO = "localabstract:scrcpy"
        const val AVC = MediaFormat.MIMETYPE_VIDEO_AVC
    }
}
