// Stand-in for the TV's /system/bin/sh: the commands the app sends, answered over the TvStandIn's state.
package app.lorlavel.sj.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import javax.imageio.ImageIO

internal class TvShell(private val tv: TvStandIn) {
    class Out(val out: ByteArray = ByteArray(0), val err: String = "", val code: Int = 0)

    /** Runs a command line; `;` and `&&` separate commands, quotes and `\` group words. */
    fun run(line: String): Out {
        val commands = mutableListOf(mutableListOf<String>())
        val word = StringBuilder()
        var quote: Char? = null
        var quoted = false
        var escaped = false
        for (c in "$line ") {
            when {
                escaped -> { word.append(c); escaped = false }
                quote != null -> if (c == quote) quote = null else word.append(c)
                c == '\\' -> escaped = true
                c == '"' || c == '\'' -> { quote = c; quoted = true }
                // Here `&&` and a lone `&` only separate commands: every command runs whatever the
                // exit code before it. In sh, `&&` skips the next command after a failure and `&`
                // runs the command in the background.
                c == ' ' || c == ';' || c == '&' -> {
                    if (word.isNotEmpty() || quoted) commands.last() += word.toString()
                    word.clear(); quoted = false
                    if (c != ' ' && commands.last().isNotEmpty()) commands += mutableListOf<String>()
                }
                else -> word.append(c)
            }
        }
        val results = commands.filter { it.isNotEmpty() }.map { exec(it) }
        return Out(results.fold(ByteArray(0)) { a, r -> a + r.out }, results.joinToString("") { it.err }, results.lastOrNull()?.code ?: 0)
    }

    private fun ok(text: String) = Out(text.toByteArray())
    private fun err(text: String, code: Int = 1) = Out(err = text + "\n", code = code)

    private fun exec(a: List<String>): Out {
        val last = a.last()
        // mkdir here always creates missing parents, and rm deletes directories recursively
        // whatever the flags, whereas a device shell needs -p and -r for these.
        val paths = a.drop(1).filter { !it.startsWith("-") }
        return when (a[0]) {
            "getprop" -> ok(if (a.size > 1) (tv.props[a[1]] ?: "") + "\n" else tv.props.entries.joinToString("") { "[${it.key}]: [${it.value}]\n" })
            "wm" -> ok("Physical size: 1920x1080\n")
            "dumpsys" -> ok(if (last == "battery") "Current Battery Service state:\n  AC powered: true\n  level: 100\n  scale: 100\n" else "")
            "pm" -> pm(a, last)
            "am" -> { if (a.getOrNull(1) == "force-stop") tv.log("I ActivityManager: Force stopping $last"); ok("") }
            "monkey" -> {
                val p = tv.packages[a.getOrNull(a.indexOf("-p") + 1)]
                if (p == null || !p.enabled) err("** No activities found to run, monkey aborted.", 251)
                else { tv.log("I ActivityManager: START u0 {cat=[android.intent.category.LAUNCHER] pkg=${p.packageName}}"); ok("Events injected: 1\n") }
            }
            "input" -> when {
                tv.refuseInput -> err("java.lang.SecurityException: Injecting to another application requires INJECT_EVENTS permission")
                // Only keyevent with numeric codes is accepted, whereas a device's input also
                // takes key names such as KEYCODE_HOME and other subcommands such as tap and text.
                a.getOrNull(1) != "keyevent" || a.size < 3 -> err("Usage: input keyevent <key code number or name>")
                else -> a.drop(2).map { it.toIntOrNull() ?: return err("Error: Unknown keycode $it") }.let { tv.keyEvents += it; ok("") }
            }
            "logcat" -> if ("-c" in a) ok("").also { tv.logLines.clear() } else {
                // This logcat always prints the stored lines and ends; without -d a device's
                // logcat keeps streaming.
                val n = a.getOrNull(a.indexOf("-t") + 1)?.toIntOrNull() ?: tv.logLines.size
                ok(tv.logLines.takeLast(n).joinToString("") { "$it\n" })
            }
            "screencap" -> Out(png)
            "ls" -> {
                val path = paths.lastOrNull() ?: "/"
                val f = tv.file(path)
                val flags = a.filter { it.startsWith("-") }.joinToString("")
                if (!f.exists()) return err("ls: $path: No such file or directory")
                val list = if (f.isDirectory) f.listFiles()!!.sortedBy { it.name } else listOf(f)
                val date = SimpleDateFormat("yyyy-MM-dd HH:mm")
                ok(when {
                    'l' in flags -> (if (f.isDirectory) "total ${list.size}\n" else "") + list.joinToString("") {
                        "${if (it.isDirectory) "drwxrwx--x" else "-rw-rw----"} 1 root sdcard_rw ${if (it.isDirectory) 4096 else it.length()} ${date.format(it.lastModified())} ${it.name}\n"
                    }
                    else -> list.joinToString("") { it.name + (if ('p' in flags && it.isDirectory) "/" else "") + "\n" }
                })
            }
            "mkdir" -> ok("").also { paths.forEach { tv.file(it).mkdirs() } }
            "rm" -> paths.firstOrNull { !tv.file(it).exists() && "-f" !in a && "-rf" !in a }?.let { err("rm: $it: No such file or directory") }
                ?: ok("").also { paths.forEach { tv.file(it).deleteRecursively() } }
            "cat" -> paths.firstOrNull { !tv.file(it).isFile }?.let { err("cat: $it: No such file or directory") }
                ?: Out(paths.fold(ByteArray(0)) { acc, p -> acc + tv.file(p).readBytes() })
            "echo" -> ok(a.drop(1).joinToString(" ") + "\n")
            else -> err("/system/bin/sh: ${a[0]}: inaccessible or not found", 127)
        }
    }

    private fun pm(a: List<String>, p: String): Out {
        val pkg = tv.packages[p]
        return when (a.getOrNull(1)) {
            "list" -> ok(tv.packages.values.filter { x ->
                a.all { when (it) { "-s" -> x.system; "-3" -> !x.system; "-d" -> !x.enabled; "-e" -> x.enabled; else -> true } }
            }.map { it.packageName }.sorted().joinToString("") { "package:$it\n" })
            "path" -> if (pkg == null) Out(code = 1) else ok("package:${tv.apkPath(pkg)}\n")
            "install" -> {
                val f = tv.file(p)
                if (!f.isFile) return err("Error: Unable to open file: $p")
                val bytes = f.readBytes()
                // pm install on a device reads the APK's manifest; here the name comes from a
                // package= text in the file, or else from the file name.
                val name = Regex("package=([\\w.]+)").find(String(bytes, Charsets.ISO_8859_1))?.groupValues?.get(1) ?: f.nameWithoutExtension
                tv.addPackage(name, false, bytes)
                ok("Success\n")
            }
            "uninstall" -> if (pkg == null || pkg.system) Out("Failure [DELETE_FAILED_INTERNAL_ERROR]\n".toByteArray(), code = 1)
                else { tv.packages.remove(p); ok("Success\n") }
            "enable", "disable-user" -> if (pkg == null) err("Error: Unknown package: $p") else {
                pkg.enabled = a[1] == "enable"
                ok("Package $p new state: ${if (pkg.enabled) "enabled" else "disabled-user"}\n")
            }
            else -> err("pm: unknown command ${a.getOrNull(1) ?: ""}")
        }
    }

    private companion object {
        /** A 1920x1080 PNG, blue to green. */
        val png: ByteArray by lazy {
            val image = BufferedImage(1920, 1080, BufferedImage.TYPE_INT_RGB)
            for (y in 0 until 1080) for (x in 0 until 1920) image.setRGB(x, y, (y * 255 / 1080 shl 8) or (255 - y * 255 / 1080))
            ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }
    }
}
