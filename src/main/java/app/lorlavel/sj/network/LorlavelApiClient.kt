/*
 * Sends form posts and streams downloads over HttpURLConnection, each opened through open with
 * fixed timeouts.
 */
package app.lorlavel.sj.network

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** 口令应用服务的 HTTP 客户端。 */
object LorlavelApiClient {
    /** 服务地址（以 / 结尾）：取系统属性 lorlavel.api；真实服务地址未知，未设置时用本机回环地址。 */
    var baseUrl: String = System.getProperty("lorlavel.api") ?: "http://127.0.0.1:8080/"

    /** 以表单方式 POST [body] 到 [url]，返回响应正文。 */
    fun post(url: String, body: String): String {
        val conn = open(url)
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        // The body is sent as UTF-8, matching the declared charset; an error status makes reading
        // inputStream throw IOException.
        conn.outputStream.use { it.write(body.toByteArray()) }
        return conn.inputStream.bufferedReader().use { it.readText() }
    }

    /** 把 [url] 下载到 [file]（先写 .part，完成后改名），每读一块回报已下载与总字节数（总数未知为 -1）。 */
    fun downloadFile(url: String, file: File, onProgress: (downloaded: Long, total: Long) -> Unit) {
        val conn = open(url)
        // -1 when the server sends no length, and passed to onProgress unchanged.
        val total = conn.contentLengthLong
        val part = File(file.path + ".part")
        conn.inputStream.use { input ->
            part.outputStream().use { out ->
                val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                var done = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    done += n
                    // Called after each chunk: a 10000-byte file read as 8192 and then 1808 bytes
                    // reports 8192, then 10000.
                    onProgress(done, total)
                }
            }
        }
        // The target name appears only after the whole body has been written.
        if (!part.renameTo(file)) throw IOException("无法保存文件: ${file.name}")
    }

    private fun open(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        // 15 s to connect, and 30 s for each read to return.
        connectTimeout = 15_000
        readTimeout = 30_000
    }
}
