// Stand-in for a network-ADB Android TV on 127.0.0.1: ADB handshake, shell v2, exec:, sync, scrcpy and a pairing port.
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package app.lorlavel.sj.stubs

import dadb.AdbReader
import dadb.AdbWriter
import dadb.Constants as C
import java.io.*
import java.io.Closeable
import java.math.BigInteger
import java.net.*
import java.nio.*
import java.nio.file.Files
import java.security.*
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.concurrent.*
import javax.crypto.Cipher
import kotlin.concurrent.thread
import okio.*
import okio.Buffer

data class TvPackage(val packageName: String, val system: Boolean, var enabled: Boolean = true, val apk: ByteArray)

class TvStandIn(val pairingCode: String = "482913", private val port: Int = 0, private val pairPort: Int = 0) : Closeable {
    private val root = Files.createTempDirectory("tv").toFile()
    val sdcard = File(root, "sdcard")
    val packages: MutableMap<String, TvPackage> = ConcurrentHashMap()
    val props: MutableMap<String, String> = ConcurrentSkipListMap()
    val logLines: MutableList<String> = CopyOnWriteArrayList()
    val keyEvents: MutableList<Int> = CopyOnWriteArrayList()
    @Volatile var refuseInput = false
    @Volatile var scrcpyRunning = false
        private set
    private val servers = List(2) { ServerSocket(if (it == 0) port else pairPort, 50, InetAddress.getLoopbackAddress()) }
    val adbPort = servers[0].localPort
    val pairingPort = servers[1].localPort
    private val keys = CopyOnWriteArrayList<PublicKey>()
    private var videoSize = 1920 to 1080

    init {
        "com.android.settings com.android.tv.settings com.google.android.tvlauncher".split(' ').forEach { addPackage(it, true) }
        "com.example.videoplayer com.example.musicbox com.example.oldgame".split(' ').forEach { addPackage(it, false) }
        packages["com.example.oldgame"]!!.enabled = false
        props += mapOf("ro.product.manufacturer" to "Lorlavel", "ro.product.model" to "Stand-in TV", "ro.product.name" to "standin_tv",
            "ro.build.version.release" to "11", "ro.build.version.sdk" to "30", "ro.product.cpu.abi" to "armeabi-v7a")
        File(sdcard, "Movies").mkdirs()
        File(root, "data/local/tmp").mkdirs()
        File(sdcard, "Download").mkdirs()
        File(sdcard, "Download/readme.txt").writeText("Stand-in TV\n")
        File(sdcard, "notes.txt").writeText("hello from the TV\n")
        listOf("I ActivityManager: Start proc com.google.android.tvlauncher", "W WifiService: signal weak (-78 dBm)",
            "E MediaCodec: Codec reported err 0xfffffff4", "I PackageManager: Scanned 6 packages", "W AudioFlinger: write blocked",
            "E AndroidRuntime: FATAL EXCEPTION: main", "I adbd: started (network mode)", "W HdmiControl: no CEC", "E Bluetooth: remote not found"
        ).forEach { log(it) }
    }

    fun start(): TvStandIn {
        listen(servers[0], ::serveAdb)
        // The code is compared as a plain text line, whereas real adb pairing runs SPAKE2 over
        // TLS.
        listen(servers[1]) { s ->
            val ok = s.getInputStream().bufferedReader().readLine() == "PAIR $pairingCode"
            s.getOutputStream().write((if (ok) "OK Successfully paired to 127.0.0.1:$adbPort [guid=adb-standin]\n" else "FAIL 配对码错误\n").toByteArray())
        }
        return this
    }

    override fun close() {
        servers.forEach { runCatching { it.close() } }
        root.deleteRecursively()
    }

    internal fun addPackage(name: String, system: Boolean, apk: ByteArray = "package=$name\n".toByteArray() + ByteArray(2048)) {
        packages[name] = TvPackage(name, system, apk = apk)
    }

    internal fun log(line: String) {
        logLines += "%tm-%<td %<tT.%<tL  1000  %d %s".format(System.currentTimeMillis(), 1000 + logLines.size, line)
    }

    /** The stand-in file for a TV path (/sdcard and /storage/emulated/0 are [sdcard]). */
    internal fun file(path: String) = File(root, path.replaceFirst(Regex("^/storage/emulated/0"), "/sdcard").trimStart('/'))

    internal fun apkPath(p: TvPackage) = (if (p.system) "/system/app/" else "/data/app/") + p.packageName + "/base.apk"

    private fun listen(server: ServerSocket, handle: (Socket) -> Unit) = thread(isDaemon = true) {
        while (true) {
            val s = runCatching { server.accept() }.getOrNull() ?: break
            thread(isDaemon = true) { runCatching { s.use(handle) } }
        }
    }

    private fun serveAdb(socket: Socket) {
        val reader = AdbReader(socket.getInputStream().source())
        val w = AdbWriter(socket.getOutputStream().sink())
        val streams = ConcurrentHashMap<Int, Pipe>()
        val token = ByteArray(20)
        var nextId = 1
        try {
            while (true) {
                val m = reader.readMessage()
                when (m.command) {
                    C.CMD_CNXN -> w.writeAuth(C.AUTH_TYPE_TOKEN, token.also { SecureRandom().nextBytes(it) })
                    // Any offered RSA public key is accepted at once, whereas adbd asks for
                    // confirmation on the device screen before trusting a new key.
                    C.CMD_AUTH -> if (m.arg0 == C.AUTH_TYPE_SIGNATURE && keys.any { verify(it, token, m.payload) } ||
                        m.arg0 == C.AUTH_TYPE_RSA_PUBLIC && keys.add(parseKey(m.payload))) {
                        val banner = "device::ro.product.name=${props["ro.product.name"]};ro.product.model=${props["ro.product.model"]};features=shell_v2".toByteArray()
                        w.write(C.CMD_CNXN, C.CONNECT_VERSION, C.CONNECT_MAXDATA, banner, 0, banner.size)
                    } else w.writeAuth(C.AUTH_TYPE_TOKEN, token.also { SecureRandom().nextBytes(it) })
                    C.CMD_OPEN -> {
                        val service = String(m.payload).trimEnd('\u0000')
                        if (service.startsWith("localabstract:scrcpy") && !scrcpyRunning) { w.writeClose(0, m.arg0); continue }
                        val id = nextId++
                        val pipe = Pipe(4L shl 20).also { streams[id] = it }
                        if ("com.genymobile.scrcpy.Server" in service) startScrcpy(service)
                        w.writeOkay(id, m.arg0)
                        thread(isDaemon = true) {
                            val out = Buffer()
                            val send = { while (out.size > 0) out.readByteArray(minOf(out.size, 65536)).let { w.writeWrite(id, m.arg0, it, 0, it.size) } }
                            runCatching { handle(service, pipe.source.buffer(), out, send) }
                            send()
                            streams.remove(id)
                            runCatching { w.writeClose(id, m.arg0) }
                        }
                    }
                    C.CMD_WRTE -> streams[m.arg1]?.let { runCatching { it.sink.write(Buffer().write(m.payload), m.payload.size.toLong()) }; w.writeOkay(m.arg1, m.arg0) }
                    C.CMD_CLSE -> streams.remove(m.arg1)?.sink?.close()
                }
            }
        } finally {
            streams.values.forEach { runCatching { it.sink.close() } }
        }
    }

    /** adb's AUTH signature: PKCS#1 v1.5 over the SHA-1 DigestInfo and the token. */
    private fun verify(key: PublicKey, token: ByteArray, sig: ByteArray) = runCatching {
        Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, key) }.doFinal(sig).takeLast(20) == token.toList()
    }.getOrDefault(false)

    /** adb's public key format: base64 of the little-endian RSAPublicKey struct (words, n0inv, modulus, rr, exponent). */
    private fun parseKey(payload: ByteArray): PublicKey {
        val b = ByteBuffer.wrap(Base64.getDecoder().decode(String(payload).substringBefore(' ').trim('\u0000'))).order(ByteOrder.LITTLE_ENDIAN)
        val words = b.int
        val modulus = ByteArray(words * 4).also { b.position(8).get(it) }.reversedArray()
        b.position(8 + words * 8)
        return KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(BigInteger(1, modulus), BigInteger.valueOf(b.int.toLong())))
    }

    private fun startScrcpy(service: String) {
        scrcpyRunning = file("/data/local/tmp/scrcpy-server.jar").isFile
        val max = Regex("max_size=(\\d+)").find(service)?.groupValues?.get(1)?.toInt()?.takeIf { it in 1..1919 }
        videoSize = if (max == null) 1920 to 1080 else max to max * 9 / 16
    }

    /** Serves one stream: [input] is what the app writes, [out] what goes back ([send] moves it out). */
    private fun handle(service: String, input: BufferedSource, out: Buffer, send: () -> Unit) {
        val v2 = service.startsWith("shell,v2")
        when {
            service == "sync:" -> sync(input, out, send)
            service.startsWith("localabstract:scrcpy") -> {
                out.writeByte(0).write(props["ro.product.model"]!!.toByteArray().copyOf(64))
                out.writeInt(0x68323634).writeInt(videoSize.first).writeInt(videoSize.second)
                for (i in -1 until 3) {
                    val data = byteArrayOf(0, 0, 0, 1, if (i < 0) 0x67 else if (i == 0) 0x65 else 0x41) + ByteArray(16)
                    out.writeLong(if (i < 0) 1L shl 63 else i * 33_333L or (if (i == 0) 1L shl 62 else 0)).writeInt(data.size).write(data)
                }
                send()
                while (!input.exhausted()) input.skip(input.buffer.size)
            }
            "com.genymobile.scrcpy.Server" in service -> {
                if (!scrcpyRunning) return shellOut(v2, out, TvShell.Out(err = "Aborted: scrcpy-server.jar not found\n", code = 1))
                packet(v2, out, 1, "[server] INFO: Device: [${props["ro.product.manufacturer"]}] ${props["ro.product.model"]}\n".toByteArray())
                send()
                try { while (!input.exhausted()) input.skip(input.buffer.size) } finally { scrcpyRunning = false }
            }
            else -> TvShell(this).run(service.substringAfter(':')).let { if (service.startsWith("exec:")) out.write(it.out) else shellOut(v2, out, it) }
        }
    }

    private fun shellOut(v2: Boolean, out: Buffer, r: TvShell.Out) {
        packet(v2, out, 1, r.out)
        packet(v2, out, 2, r.err.toByteArray())
        packet(v2, out, 3, byteArrayOf(r.code.toByte()))
    }

    /** Shell v2 packets (id, u32 LE length, payload); v1 shell gets stdout and stderr raw and no exit code. */
    private fun packet(v2: Boolean, out: Buffer, id: Int, data: ByteArray) {
        if (v2) out.writeByte(id).writeIntLe(data.size).write(data) else if (id != 3) out.write(data)
    }

    private fun sync(input: BufferedSource, out: Buffer, send: () -> Unit) {
        while (true) {
            // Any request other than SEND or RECV, such as STAT or LIST, ends the sync stream
            // here, whereas adbd answers those requests.
            val id = input.readUtf8(4)
            val path = input.readUtf8(input.readIntLe().toLong())
            when (id) {
                "SEND" -> {
                    val data = Buffer()
                    while (input.readUtf8(4) == "DATA") input.readFully(data, input.readIntLe().toLong())
                    input.readIntLe()
                    // The file mode after the comma and the mtime read just above are discarded,
                    // whereas adbd applies both to the written file.
                    file(path.substringBeforeLast(',')).apply { parentFile.mkdirs() }.writeBytes(data.readByteArray())
                    out.writeUtf8("OKAY").writeIntLe(0)
                }
                "RECV" -> {
                    val bytes = packages.values.firstOrNull { apkPath(it) == path }?.apk ?: file(path).takeIf { it.isFile }?.readBytes()
                    if (bytes == null) out.writeUtf8("FAIL").writeIntLe(25).writeUtf8("No such file or directory")
                    else {
                        for (i in bytes.indices step 65536) minOf(65536, bytes.size - i).let { out.writeUtf8("DATA").writeIntLe(it).write(bytes, i, it) }
                        out.writeUtf8("DONE").writeIntLe(0)
                    }
                }
                else -> return
            }
            send()
        }
    }
}

/** Runs the stand-in alone: `TvStandInKt [adbPort [pairingPort]]`. */
fun main(args: Array<String>) {
    val tv = TvStandIn(port = args.getOrNull(0)?.toInt() ?: 5555, pairPort = args.getOrNull(1)?.toInt() ?: 0).start()
    println("TV stand-in: ADB 127.0.0.1:${tv.adbPort}, pairing 127.0.0.1:${tv.pairingPort}, code ${tv.pairingCode}")
    Thread.currentThread().join()
}
