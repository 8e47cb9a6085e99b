/*
 * Runs a small LAN request server for a team organizer. start opens a TCP listener on a
 * system-chosen port and hands each accepted socket to a bounded worker pool, which reads one JSON
 * request and writes one JSON reply. The port is then advertised through a broadcast beacon and a
 * DNS-SD service. The info callback answers requests whose op is info, and receive answers all
 * others. The server, clients set, beacon, registration and multicast lock are shared by start,
 * the accept thread and close, and close tears them down in turn.
 */
package cn.bralatix

import android.app.Application
import android.net.ConnectivityManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class LanHost(
    private val context: Application,
    private val info: () -> JSONObject,
    private val receive: (JSONObject) -> JSONObject
) {
    /**
     * Two core threads and three at most, with an eight-slot queue. Once three jobs run and eight
     * wait, further connections are rejected and closed by the accept loop.
     */
    private val workers = ThreadPoolExecutor(2, 3, 30, TimeUnit.SECONDS, ArrayBlockingQueue(8))
    /**
     * Holds the sockets still being served, so close can force-close them and unblock workers
     * waiting in a read.
     */
    private val clients = ConcurrentHashMap.newKeySet<Socket>()
    private var server: ServerSocket? = null
    private var beacon: LanBeacon? = null
    private var registration: NsdManager.RegistrationListener? = null
    private var multicastLock: WifiManager.MulticastLock? = null

    /**
     * This is zero before start and after close, because server is null then.
     */
    val port: Int get() = server?.localPort ?: 0

    fun endpoints(): JSONArray {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val array = JSONArray()
        Wire.wifi(context).forEach { network ->
            manager.getLinkProperties(network)?.linkAddresses?.forEach { link ->
                val ip = link.address
                // Private and unique-local addresses are kept, but link-local ones are dropped
                // even though LocalAddress.allowed accepts them. Each remaining address becomes
                // one host and port entry.
                if (LocalAddress.allowed(ip) && !ip.isLinkLocalAddress) {
                    array.put(
                        JSONObject()
                            .put("host", ip.hostAddress)
                            .put("port", port)
                    )
                }
            }
        }
        return array
    }

    fun start(tag: String) {
        acquireMulticastLock()
        // Port 0 lets the system pick a free port, which port then reports to the beacon and to
        // NSD.
        val listening = ServerSocket(0)
        server = listening
        Thread({
            while (!listening.isClosed) {
                val socket = try {
                    listening.accept()
                } catch (_: Exception) {
                    // close shuts the listener, which makes accept throw and ends this thread. Any
                    // other accept error just retries.
                    if (listening.isClosed) return@Thread
                    continue
                }
                clients.add(socket)
                try {
                    workers.execute {
                        try {
                            socket.use {
                                // A five-second read timeout frees the worker if a peer stays
                                // silent.
                                it.soTimeout = 5_000
                                val request = Wire.read(it)
                                val response = if (request.optString("op") == "info") {
                                    info()
                                } else {
                                    receive(request)
                                }
                                Wire.write(it, response)
                            }
                        } catch (_: Exception) {
                            // One failed peer must not affect the organizer service.
                        } finally {
                            clients.remove(socket)
                        }
                    }
                } catch (_: RejectedExecutionException) {
                    // The pool is full, so the connection is dropped at once instead of waiting.
                    clients.remove(socket)
                    try { socket.close() } catch (_: Exception) {}
                }
            }
        }, "team-lan-accept").apply { isDaemon = true }.start()
        try {
            // A beacon failure is only logged, and NSD registration still goes ahead.
            beacon = LanBeacon(tag, port).also { it.start() }
            Store.log("LAN_BEACON_STARTED")
        } catch (error: Exception) {
            Store.log("LAN_BEACON_FAILED ${error.javaClass.simpleName}")
        }
        val nsdOrganizer = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
                Store.log("LAN_NSD_REGISTERED")
            }
            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                State.networkMessage = "Wi-Fi 服务发现失败（$errorCode）；正在使用广播发现，可填写领队地址加入"
                Store.log("LAN_NSD_REGISTER_FAILED code=$errorCode")
            }
            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {}
            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
        }
        registration = nsdOrganizer
        try {
            val manager = context.getSystemService(NsdManager::class.java)
            manager.registerService(
                NsdServiceInfo().apply {
                    serviceName = "BralaTix-$tag"
                    serviceType = "_bralatix._tcp."
                    port = this@LanHost.port
                },
                NsdManager.PROTOCOL_DNS_SD,
                nsdOrganizer
            )
        } catch (error: Exception) {
            // Clearing registration keeps close from unregistering a listener that was never
            // registered.
            registration = null
            State.networkMessage = "局域网服务已启动，但 Wi-Fi 自动发现不可用；可通过蓝牙加入"
            Store.log("LAN_NSD_REGISTER_FAILED ${error.javaClass.simpleName}")
        }
    }

    private fun acquireMulticastLock() {
        // Skipped when the lock is already held or when there is no Wi-Fi network.
        if (multicastLock?.isHeld == true || Wire.wifi(context).isEmpty()) return
        try {
            multicastLock = context.getSystemService(WifiManager::class.java)
                ?.createMulticastLock("bralatix-nsd")
                ?.also {
                    // The lock is not reference counted, so the single release in close frees it
                    // however often acquire ran.
                    it.setReferenceCounted(false)
                    it.acquire()
                }
            Store.log("LAN_HOST_START wifi=${Wire.wifi(context).size}")
        } catch (error: Exception) {
            multicastLock = null
            Store.log("LAN_MULTICAST_LOCK_FAILED ${error.javaClass.simpleName}")
        }
    }

    /**
     * Stops the beacon and the listener first so no new connections arrive. It then closes open
     * client sockets, interrupts the workers, unregisters NSD and releases the lock. Each step
     * swallows its own errors so the later steps still run.
     */
    fun close() {
        beacon?.close()
        beacon = null
        try { server?.close() } catch (_: Exception) {}
        clients.forEach { try { it.close() } catch (_: Exception) {} }
        clients.clear()
        workers.shutdownNow()
        registration?.let {
            try { context.getSystemService(NsdManager::class.java).unregisterService(it) } catch (_: Exception) {}
        }
        registration = null
        server = null
        multicastLock?.let {
            try { if (it.isHeld) it.release() } catch (_: Exception) {}
        }
        multicastLock = null
    }
}
