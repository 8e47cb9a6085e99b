/*
 * Validates and classifies LAN addresses. allowed accepts only private, link-local or IPv6
 * unique-local unicast addresses. parse and endpoint turn typed text into a checked address or a
 * host and port, and broadcast derives an IPv4 subnet broadcast address.
 */
package cn.bralatix

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

object LocalAddress {
    /**
     * The final test matches the IPv6 unique-local range fc00::/7. Masking the first byte with
     * 0xFE yields 0xFC for both fc and fd.
     */
    fun allowed(address: InetAddress): Boolean =
        !address.isAnyLocalAddress &&
            !address.isLoopbackAddress &&
            !address.isMulticastAddress &&
            (address.isSiteLocalAddress ||
                address.isLinkLocalAddress ||
                address is Inet6Address && address.address[0].toInt() and 0xFE == 0xFC)

    fun parse(value: String): InetAddress {
        // Brackets and an optional %scope are split off, so [fe80::1%wlan0] gives host fe80::1
        // with scope wlan0.
        val raw = value.trim().removeSurrounding("[", "]")
        val host = raw.substringBefore('%')
        val ipv4 = Regex("[0-9]{1,3}(\\.[0-9]{1,3}){3}").matches(host)
        require(
            (ipv4 || host.contains(':') && Regex("[0-9a-fA-F:.]+").matches(host)) &&
                (!raw.contains('%') || Regex("[a-zA-Z0-9_.-]{1,32}").matches(raw.substringAfter('%')))
        ) { "请输入领队显示的局域网 IP 地址" }
        require(
            host.contains(':') ||
                (!raw.contains('%') && host.split('.').all { it.toInt() in 0..255 })
        ) { "IPv4 地址无效" }
        val address = InetAddress.getByName(raw)
        require(allowed(address)) { "仅支持同一局域网内的领队地址" }
        return address
    }

    fun endpoint(value: String): LanEndpoint {
        val raw = value.trim()
        // The bracketed form must be [host]:digits. The bare form must have exactly one colon, so
        // a bare IPv6 address such as fe80::1:80 is refused.
        require(
            if (raw.startsWith('[')) Regex("\\[[^\\[\\]]+\\]:[0-9]{1,5}").matches(raw)
            else raw.count { it == ':' } == 1
        ) { "请输入 IP:端口；IPv6 地址使用 [IP]:端口" }
        val host = if (raw.startsWith('[')) raw.substringAfter('[').substringBefore(']')
            else raw.substringBeforeLast(':')
        require(
            !raw.startsWith('[') ||
                raw.substringAfter(']', "").startsWith(':')
        ) { "地址缺少端口" }
        val port = raw.substringAfterLast(':').toIntOrNull()
            ?: error("请输入完整的领队地址和端口")
        require(port in 1..65_535) { "端口无效" }
        // Called only to validate the host; the returned endpoint keeps the original host text.
        parse(host)
        return LanEndpoint(host, port)
    }

    fun broadcast(address: InetAddress, prefix: Int): InetAddress? {
        if (address !is Inet4Address || !allowed(address) || prefix !in 1..30) return null
        // Packs the four bytes big-endian into a Long, masking each byte with 255 to avoid sign
        // extension.
        val value = address.address.fold(0L) {
            acc, byte -> (acc shl 8) or (byte.toLong() and 255L)
        }
        val mask = (1L shl (32 - prefix)) - 1L
        val broadcast = value or mask
        return InetAddress.getByAddress(ByteArray(4) {
            (broadcast shr (24 - it * 8)).toByte()
        })
    }
}
