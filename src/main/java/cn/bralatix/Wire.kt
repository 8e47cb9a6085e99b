/*
 * Sends and receives JSON over TCP as a 4-byte big-endian length followed by that many UTF-8
 * bytes, bounded by DirectCrypto.LIMIT. call makes one request: it opens a socket through the
 * first Wi-Fi network if there is one, connects, writes the body, reads a single framed reply and
 * closes the socket. availability builds a status line describing the default network for display.
 */
package cn.bralatix

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.Socket

import org.json.JSONObject

object Wire {
    fun read(socket: Socket): JSONObject {
        val input = DataInputStream(socket.getInputStream())
        val length = input.readInt()
        // readInt can yield zero or a negative value; the range check rejects these before the
        // array is allocated.
        require(length in 1..DirectCrypto.LIMIT)
        // readFully blocks until the whole frame arrives or throws at end of stream.
        return JSONObject(ByteArray(length).also(input::readFully).toString(Charsets.UTF_8))
    }

    fun write(socket: Socket, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        require(bytes.size in 1..DirectCrypto.LIMIT)
        DataOutputStream(socket.getOutputStream()).apply {
            writeInt(bytes.size); write(bytes); flush()
        }
    }

    fun wifi(context: Context): List<Network> {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // Networks whose capabilities are null are dropped, because the comparison with true
        // fails.
        return manager.allNetworks.filter {
            manager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }

    fun availability(context: Context): String {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // Returns the fallback text when there is no active network or its capabilities are
        // unavailable.
        val caps = manager.getNetworkCapabilities(manager.activeNetwork)
            ?: return "无默认网络；蓝牙与 GPS 仍可使用"
        val transport = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "移动数据"
            else -> "网络"
        }
        val suffix = if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            " · 系统确认可访问互联网"
        } else {
            " · 互联网连通性未确认"
        }
        return "$transport 已连接$suffix"
    }

    fun call(context: Context, host: String, port: Int, body: JSONObject): JSONObject {
        require(port in 1..65535)
        val address = LocalAddress.parse(host)
        val wifi = wifi(context).firstOrNull()
        // A socket from a Network's factory is bound to that Wi-Fi network, so traffic stays on it
        // even when the default network is cellular; without Wi-Fi a plain unbound socket is used.
        val socket = wifi?.socketFactory?.createSocket() ?: Socket()
        return socket.use {
            // Each read waits at most 3 s and the connect at most 1.5 s. use closes the socket
            // even when any step throws.
            it.soTimeout = 3_000
            it.connect(InetSocketAddress(address, port), 1_500)
            write(it, body)
            read(it)
        }
    }
}
