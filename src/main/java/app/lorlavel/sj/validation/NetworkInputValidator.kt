/*
 * Validates IPv4 and port text for input forms. Each check returns null when the text is empty or
 * valid and a hint otherwise, so a caller decides separately whether a field is required.
 */
package app.lorlavel.sj.validation

/** IP 与端口输入校验：空输入不报错（由调用方判断是否填写），有误时返回提示文字。 */
object NetworkInputValidator {
    /** Four decimal octets 0..255, without leading zeros. */
    fun isIpv4(ip: String): Boolean = ip.split('.').let { parts ->
        parts.size == 4 && parts.all { p ->
            p.length in 1..3 && p.all { it in '0'..'9' } && p.toInt() <= 255 && (p == "0" || p[0] != '0')
        }
    }

    fun ipv4Error(ip: String): String? =
        if (ip.isEmpty() || isIpv4(ip)) null else "IP 地址格式不正确，例如 192.168.1.100"

    /**
     * The digit check rejects input such as "+80" that toIntOrNull alone would accept; an
     * overflowing string gives null, which is not in 1..65535. && binds tighter than ||.
     */
    fun portError(port: String): String? =
        if (port.isEmpty() || port.all { it in '0'..'9' } && port.toIntOrNull() in 1..65535) null
        else "端口需在 1-65535 之间"
}
