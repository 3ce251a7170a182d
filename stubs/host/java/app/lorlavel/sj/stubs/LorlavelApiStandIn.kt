// Stand-in for the Lorlavel app-list server: api.php?act=application_accept (apps per code from stubs/host/resources/lorlavel-apps.json, read relative to the project dir) and the listed APK files, on 127.0.0.1.
package app.lorlavel.sj.stubs

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class LorlavelApiStandIn : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"
    private val codes by lazy {
        val text = File("stubs/host/resources/lorlavel-apps.json").readText()
        JsonParser.parseString(text.replace("{base}", baseUrl)).asJsonObject
    }

    fun start(): LorlavelApiStandIn {
        server.createContext("/api.php") { ex ->
            val form = ex.requestBody.readBytes().decodeToString().split("&")
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val apps = form["password"]?.takeIf { ex.requestURI.query.orEmpty().contains("act=application_accept") }?.let { codes.get(it) }
            reply(ex, 200, if (apps != null) """{"code":200,"msg":$apps}""" else """{"code":400,"msg":"口令不存在或已失效"}""")
        }
        server.createContext("/apk/") { ex ->
            val pack = ex.requestURI.path.removePrefix("/apk/").removeSuffix(".apk")
            val listed = codes.entrySet().any { e -> e.value.asJsonArray.any { it.asJsonObject.get("pack").asString == pack } }
            if (listed) reply(ex, 200, "package=$pack\n") else reply(ex, 404, "not found")
        }
        server.start()
        return this
    }

    private fun reply(ex: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
