@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.bravevik.kadb

import com.bravevik.kadb.transport.SocketTransportChannel
import com.bravevik.kadb.transport.asOkioSink
import com.bravevik.kadb.transport.asOkioSource
import dadb.AdbConnection
import dadb.AdbReader
import dadb.AdbStream
import dadb.AdbStreamClosed
import dadb.AdbWriter
import dadb.Constants
import dadb.Dadb
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

/** The app's RSA key for ADB auth, made once and kept as [dir]/adbkey (PKCS#8). */
class AdbKey(dir: File) {
    private val key: RSAPrivateCrtKey

    init {
        val file = File(dir, "adbkey")
        if (!file.isFile) {
            val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            file.writeBytes(pair.private.encoded)
        }
        key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(file.readBytes())) as RSAPrivateCrtKey
    }

    /** Signs an AUTH token as adb does: PKCS#1 v1.5 over the SHA-1 DigestInfo prefix and the token. */
    fun sign(token: ByteArray): ByteArray = Signature.getInstance("NONEwithRSA").run {
        initSign(key)
        update(SHA1_PREFIX + token)
        sign()
    }

    /** The public key in adb's format: base64 of the little-endian RSAPublicKey struct, a name, NUL. */
    val publicKey: ByteArray by lazy {
        val n = key.modulus
        val r32 = BigInteger.ONE.shiftLeft(32)
        fun le(x: BigInteger) = x.toByteArray().reversedArray().copyOf(256)
        val struct = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(64).putInt(r32.subtract(n.mod(r32).modInverse(r32)).toInt())
            .put(le(n)).put(le(BigInteger.ONE.shiftLeft(4096).mod(n))).putInt(key.publicExponent.toInt())
        (Base64.getEncoder().encodeToString(struct.array()) + " sj@lorlavel\u0000").toByteArray()
    }

    private companion object {
        val SHA1_PREFIX = byteArrayOf(0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14)
    }
}

/** Thrown when the TV turns down both the signature and the offered public key. */
class AdbAuthException : IOException("电视拒绝了此设备的调试授权")

/** One ADB connection (socket -> TransportChannel -> dadb framing); dadb's defaults give shell, sync and install. */
class KadbConnection private constructor(private val connection: AdbConnection) : Dadb {
    override fun open(destination: String): AdbStream = try {
        connection.open(destination)
    } catch (e: AdbStreamClosed) {
        throw IOException("电视拒绝打开 $destination（服务未运行或不可用）")
    }

    override fun supportsFeature(feature: String) = connection.supportsFeature(feature)

    override fun close() = connection.close()

    companion object {
        /** Connects and runs the CNXN/AUTH handshake within [timeoutMs] (socket connect and each handshake read). */
        fun connect(host: String, port: Int, key: AdbKey, timeoutMs: Int): KadbConnection {
            val channel = SocketTransportChannel.open(host, port, timeoutMs)
            try {
                channel.socket.soTimeout = timeoutMs
                val reader = AdbReader(channel.asOkioSource(0))
                val writer = AdbWriter(channel.asOkioSink(0))
                writer.writeConnect()
                var message = reader.readMessage()
                var tries = 0
                while (message.command == Constants.CMD_AUTH && message.arg0 == Constants.AUTH_TYPE_TOKEN) {
                    when (tries++) {
                        0 -> writer.writeAuth(Constants.AUTH_TYPE_SIGNATURE, key.sign(message.payload))
                        1 -> writer.writeAuth(Constants.AUTH_TYPE_RSA_PUBLIC, key.publicKey)
                        else -> throw AdbAuthException()
                    }
                    message = reader.readMessage()
                }
                if (message.command != Constants.CMD_CNXN) throw IOException("握手失败：意外的 ADB 消息")
                channel.socket.soTimeout = 0
                val features = String(message.payload).trimEnd('\u0000').substringAfter("features=", "").substringBefore(';')
                    .split(',').filter { it.isNotBlank() }.toSet()
                return KadbConnection(AdbConnection(reader, writer, channel, features, message.arg0, message.arg1))
            } catch (e: Throwable) {
                channel.close()
                throw e
            }
        }
    }
}
