/*
 * Host and port pair that brackets IPv6 hosts when formatted, e.g. [::1]:80.
 */
package cn.bralatix

data class LanEndpoint(val host: String, val port: Int) {
    override fun toString(): String =
        if (':' in host) "[$host]:$port" else "$host:$port"
}
