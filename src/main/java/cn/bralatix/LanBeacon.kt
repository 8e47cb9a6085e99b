/*
 * Answers LAN discovery probes over UDP with replies that NearbyProbe builds from this device's
 * tag and TCP port. start binds the socket and runs a daemon receive thread. close shuts the
 * socket, so the blocked receive throws and the loop ends. Peers that fail the filter are dropped
 * before counting, and at most 20 probes per one-second window get a reply.
 */
package cn.bralatix

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

class LanBeacon(
    private val tag: String,
    private val tcpPort: Int,
    private val allowedPeer: (InetAddress) -> Boolean = LocalAddress::allowed
) {
    private var socket: DatagramSocket? = null

    fun start(port: Int = NearbyProbe.PORT): Int {
        val bound = DatagramSocket(port)
        socket = bound
        // 局域网可发送重复探测包；固定缓冲与速率窗口保证响应有界。
        Thread({
            var window = System.nanoTime()
            var count = 0
            while (!bound.isClosed) {
                try {
                    val packet = DatagramPacket(ByteArray(256), 256)
                    bound.receive(packet)
                    if (!allowedPeer(packet.address)) continue
                    val now = System.nanoTime()
                    if (now - window >= 1_000_000_000) {
                        window = now
                        count = 0
                    }
                    if (++count > 20) continue
                    // Trims the packet to the received length; probes longer than 256 bytes arrive
                    // truncated.
                    val request = packet.data.copyOf(packet.length)
                    val reply = NearbyProbe.reply(request, tag, tcpPort) ?: continue
                    bound.send(
                        DatagramPacket(reply, reply.size, packet.address, packet.port)
                    )
                } catch (_: Exception) {
                    if (bound.isClosed) break
                }
            }
        }, "team-lan-beacon").apply { isDaemon = true }.start()
        return bound.localPort
    }

    fun close() {
        socket?.close()
        socket = null
    }
}
