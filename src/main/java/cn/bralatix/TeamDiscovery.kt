/*
 * Finds nearby teams through three channels at once: a Bluetooth LE advert scan, DNS-SD service
 * discovery on Wi-Fi, and a UDP broadcast probe. Each channel writes into the shared `teams` map,
 * keyed by a 16-character tag. The LAN channels record host and port and then call `resolve`,
 * which reads the team's info on a two-thread pool over the network or GATT. Every callback and
 * loop checks `active`, so nothing is recorded before `start()` or after `close()`. Each channel
 * keeps its own status line, and `statusText` joins them.
 */
package cn.bralatix

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.bluetooth.le.BluetoothLeScanner
import android.content.Context
import android.net.ConnectivityManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.ParcelUuid
import android.os.SystemClock

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.concurrent.thread

import org.json.JSONObject

class TeamDiscovery(val context: Context, private val scanBluetooth: Boolean = true) {
    /**
     * Keyed by team tag. The BLE callback and `learnLan` add no new key once 40 entries exist, but
     * `addAddress` does not check that limit.
     */
    val teams = ConcurrentHashMap<String, NearbyTeam>()
    @Volatile var message = "正在搜索附近的队伍…"
    /**
     * `resolving` lets only one NSD resolve run at a time; `resolver` runs info reads, at most two
     * at once.
     */
    private val resolving = AtomicBoolean(); private val resolver = Executors.newFixedThreadPool(2)
    /**
     * Keys whose info read is in flight, so the same team is never read twice at once.
     */
    private val resolvingKeys = ConcurrentHashMap.newKeySet<String>()
    /**
     * `elapsedRealtime` of the last info read started per key, used for the 15 s throttle in
     * `resolve`.
     */
    private val lastAttempt = ConcurrentHashMap<String, Long>()
    private var scanner: BluetoothLeScanner? = null
    private var discovery: NsdManager.DiscoveryListener? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    private var probeSocket: DatagramSocket? = null
    /**
     * NSD services waiting to be resolved; `onServiceFound` drops new ones while 40 are queued.
     */
    private val resolveQueue = ConcurrentLinkedQueue<NsdServiceInfo>()
    @Volatile private var active = false
    @Volatile private var bleStatus = "蓝牙搜索未启动"
    @Volatile private var nsdStatus = "Wi-Fi 服务发现未启动"
    @Volatile private var probeStatus = "Wi-Fi 广播搜索未启动"

    fun statusText() = "$bleStatus\n$nsdStatus\n$probeStatus\n$message"

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            if (!active) return
            // Only adverts carrying service data under `DirectUuids.SERVICE` go further.
            val data = result.scanRecord?.getServiceData(ParcelUuid(DirectUuids.SERVICE)) ?: return
            // Expects a 10-byte payload with header 2, 1 followed by the 8-byte team tag.
            if (data.size != 10 || data[0] != 2.toByte() || data[1] != 1.toByte()) return
            // The key is the hex form of payload bytes 2 through 9, the same key space the LAN
            // paths use.
            val key = DirectCrypto.hex(data.copyOfRange(2, 10))
            // An advert from an already known team still refreshes it when the map is full.
            if (teams.size >= 40 && !teams.containsKey(key)) return
            // `device.address` can throw `SecurityException` once the permission is revoked, so
            // that case becomes a user message instead of a crash.
            try { teams.getOrPut(key) { NearbyTeam(key) }.apply { address = result.device.address; seen = SystemClock.elapsedRealtime() } }
            catch (e: SecurityException) { message = "附近设备权限已撤销" }
        }
        // Batched results go through the single-result path, with callback type 0.
        override fun onBatchScanResults(results: MutableList<ScanResult>) { results.forEach { onScanResult(0, it) } }
        override fun onScanFailed(errorCode: Int) {
            bleStatus = "蓝牙搜索失败（$errorCode），请稍后重新搜索；Wi-Fi 搜索继续"
            Store.log("DISCOVERY_BLE_FAILED code=$errorCode")
        }
    }

    fun start() {
        // Set first so that results arriving during setup are accepted.
        active = true
        acquireMulticastLock()
        if (scanBluetooth) try {
            val adapter = context.getSystemService(BluetoothManager::class.java).adapter
            scanner = adapter?.bluetoothLeScanner
            // No filter is passed, so every advert reaches the callback, which does the filtering.
            // If the adapter is off, `scanner` is null and no scan starts.
            scanner?.startScan(null,
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback)
            bleStatus = if (scanner == null) "蓝牙未开启，Wi-Fi 搜索继续" else "蓝牙兼容搜索已启动，请保持此页在前台"
            Store.log("DISCOVERY_BLE_START scanner=${scanner != null}")
        } catch (e: Exception) {
            bleStatus = "蓝牙搜索不可用，请检查权限与开关"
            Store.log("DISCOVERY_BLE_ERROR ${e.javaClass.simpleName}")
        }
        // A BLE failure is caught above, so the Wi-Fi probe and NSD still start.
        startProbe()
        val nsd = context.getSystemService(NsdManager::class.java)
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {
                nsdStatus = "Wi-Fi 服务搜索已启动"; Store.log("LAN_NSD_DISCOVERY_STARTED")
            }
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                nsdStatus = "Wi-Fi 服务搜索失败（$errorCode），广播搜索继续"
                Store.log("LAN_NSD_DISCOVERY_FAILED code=$errorCode")
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                // The key is the service name without its prefix, cut to 16 characters. A name
                // with the prefix followed by 20 characters gives the first 16 of them.
                val key = serviceInfo.serviceName.removePrefix("BralaTix-").take(16)
                // Drops only the LAN endpoint. The team stays if BLE has also seen it.
                teams[key]?.run { host = ""; port = 0; if (address.isBlank()) teams.remove(key) }
            }
            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                if (!active || !serviceInfo.serviceName.startsWith("BralaTix-") ||
                    resolveQueue.size >= 40) return
                // `resolveNext` returns at once if a resolve is already running; the queued
                // service is taken up when that one ends.
                resolveQueue.offer(serviceInfo); resolveNext()
            }
        }
        discovery = listener
        try {
            nsd.discoverServices("_bralatix._tcp.", NsdManager.PROTOCOL_DNS_SD, listener)
            Store.log("LAN_DISCOVERY_START wifi=${Wire.wifi(context).size}")
        } catch (e: Exception) {
            // The listener was not registered, so it is cleared and `close` will not try to stop
            // it.
            discovery = null
            nsdStatus = "Wi-Fi 服务发现不可用，其他搜索继续"
            Store.log("LAN_DISCOVERY_FAILED ${e.javaClass.simpleName}")
        }
    }

    private fun startProbe() {
        try {
            val networks = Wire.wifi(context)
            if (networks.isEmpty()) {
                probeStatus = "未连接 Wi-Fi；可继续蓝牙搜索"; return
            }
            // The socket is bound to the first Wi-Fi network so broadcasts leave over Wi-Fi. It is
            // kept in `probeSocket` so `close` can close it, which ends a blocked `receive`.
            val socket = DatagramSocket().also { probeSocket = it }.apply {
                broadcast = true
                soTimeout = 1_000
                networks.firstOrNull()?.bindSocket(this)
            }
            val cm = context.getSystemService(ConnectivityManager::class.java)
            // Targets are each link address's broadcast address from `LocalAddress.broadcast`
            // (nulls dropped) plus the limited broadcast address. The set removes duplicates.
            val targets = networks.flatMap { cm.getLinkProperties(it)?.linkAddresses.orEmpty() }
                .mapNotNull { LocalAddress.broadcast(it.address, it.prefixLength) }.toSet() +
                InetAddress.getByName("255.255.255.255")
            // A fresh nonce for each start. `NearbyProbe.response` is given it to match replies to
            // this request.
            val nonce = UUID.randomUUID().toString().replace("-", "")
            val request = NearbyProbe.request(nonce)
            probeStatus = if (networks.isNotEmpty()) "Wi-Fi 广播搜索已启动" else "未连接 Wi-Fi；可继续蓝牙搜索"
            thread(name = "team-lan-probe", isDaemon = true) {
                var nextSend = 0L
                // Ends when `close` clears `active` or closes the socket.
                while (active && !socket.isClosed) {
                    try {
                        // Re-broadcast the probe every 3 s while listening for replies.
                        if (SystemClock.elapsedRealtime() >= nextSend) {
                            // `nextSend` starts at 0, so the first pass sends at once. `receive`
                            // waits up to 1 s, so a resend happens between 3 and about 4 s after
                            // the last.
                            nextSend = SystemClock.elapsedRealtime() + 3_000
                            targets.forEach {
                                // A failed send to one target is ignored, so the others are still
                                // tried.
                                try { socket.send(DatagramPacket(request, request.size, it, NearbyProbe.PORT)) } catch (e: Exception) { }
                            }
                        }
                        // Datagrams longer than 256 bytes are cut to the buffer size.
                        val buffer = ByteArray(256)
                        val packet = DatagramPacket(buffer, buffer.size)
                        socket.receive(packet)
                        if (!active || !LocalAddress.allowed(packet.address)) continue
                        // `copyOf(packet.length)` keeps only the received bytes. The pair holds
                        // the tag and port, and the reply's source address serves as the host.
                        val result = NearbyProbe.response(packet.data.copyOf(packet.length), nonce)
                            ?: continue
                        learnLan(result.first, packet.address.hostAddress ?: continue, result.second)
                    } catch (e: SocketTimeoutException) {
                        continue
                    } catch (e: Exception) {
                        // Closing the socket from `close` also throws here; that case ends the
                        // loop without a status change.
                        if (!socket.isClosed) {
                            probeStatus = "Wi-Fi 广播受限，请填写领队地址"
                            Store.log("LAN_PROBE_FAILED ${e.javaClass.simpleName}")
                        }
                        break
                    }
                }
                socket.close()
            }
        } catch (e: Exception) {
            probeSocket?.close(); probeSocket = null
            probeStatus = "Wi-Fi 广播不可用，可填写领队地址"
            Store.log("LAN_PROBE_START_FAILED ${e.javaClass.simpleName}")
        }
    }

    private fun learnLan(tag: String, host: String, port: Int) {
        // Rejects tags that are not 16 lowercase hex characters, ports outside 1..65535, and new
        // tags once 40 teams are known.
        if (!active || !Regex("[0-9a-f]{16}").matches(tag) || port !in 1..65535 ||
            teams.size >= 40 && !teams.containsKey(tag)) return
        teams.getOrPut(tag) { NearbyTeam(tag) }.apply {
            // When the endpoint changes, stale info and the throttle entry are cleared, so
            // `resolve` reads again at once.
            if (this.host != host || this.port != port) {
                info = null
                lastAttempt.remove(tag)
            }
            this.host = host
            this.port = port
            seen = SystemClock.elapsedRealtime()
            resolve(this)
        }
    }

    /**
     * Blocks for the `Wire.call` round trip. It throws `IllegalArgumentException` from `require`
     * when the reply is not version 2 and active or when its tag is malformed.
     */
    fun addAddress(value: String) {
        val endpoint = LocalAddress.endpoint(value)
        val info = Wire.call(context, endpoint.host, endpoint.port, JSONObject().put("op", "info"))
        require(info.optInt("v") == 2 && info.optString("status") == "active") {
            "该地址没有正在进行的队伍"
        }
        val tag = info.getString("tag")
        require(tag.matches(Regex("[0-9a-f]{16}"))) { "队伍信息无效" }
        // Checked after the call, so a `close` during the call discards the result.
        if (!active) return
        // Info is stored directly, so this team needs no `resolve`.
        teams.getOrPut(tag) { NearbyTeam(tag) }.also {
            it.host = endpoint.host; it.port = endpoint.port; it.info = info; it.seen = SystemClock.elapsedRealtime()
        }
        message = "已通过领队地址找到队伍，请核对名称后申请加入"
    }

    /**
     * Skipped without Wi-Fi. Reference counting is off, so the one `release` in `close` frees the
     * lock however often this runs.
     */
    private fun acquireMulticastLock() {
        if (multicastLock?.isHeld == true || Wire.wifi(context).isEmpty()) return
        try {
            multicastLock = context.getSystemService(WifiManager::class.java)
                ?.createMulticastLock("bralatix-discovery")?.apply {
                    setReferenceCounted(false); acquire()
                }
        } catch (e: Exception) {
            multicastLock = null
            Store.log("LAN_DISCOVERY_MULTICAST_LOCK_FAILED ${e.javaClass.simpleName}")
        }
    }

    // NSD resolves one service at a time; queued services are handled in turn.
    private fun resolveNext() {
        // `compareAndSet` admits one resolve at a time. The flag is cleared by `next()` in the
        // listener, or on the paths below.
        if (!active || !resolving.compareAndSet(false, true)) return
        // An empty queue clears the flag and stops the chain.
        val info = resolveQueue.poll() ?: run { resolving.set(false); return }
        val nsd = context.getSystemService(NsdManager::class.java)
        try {
            nsd.resolveService(info, object : NsdManager.ResolveListener {
                private fun next() { resolving.set(false); resolveNext() }
                override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                    Store.log("LAN_NSD_RESOLVE_FAILED code=$errorCode"); next()
                }
                override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                    try {
                        // A `return` here still runs `finally`, so the queue keeps moving.
                        if (!active) return
                        // On API 34 and later all host addresses are considered, before it only
                        // the single host. `minByOrNull` on `it !is Inet4Address` sorts IPv4 first
                        // (false before true), so a list of one IPv6 and one IPv4 address yields
                        // the IPv4 one.
                        val host = (if (Build.VERSION.SDK_INT >= 34)
                            serviceInfo.hostAddresses else listOfNotNull(serviceInfo.host))
                            .filter(LocalAddress::allowed).minByOrNull { it !is Inet4Address }
                            ?.hostAddress ?: return
                        val key = serviceInfo.serviceName.removePrefix("BralaTix-").take(16)
                        learnLan(key, host, serviceInfo.port)
                    } finally { next() }
                }
            })
        } catch (e: Exception) { resolving.set(false); resolveNext() }
    }

    fun resolve(team: NearbyTeam) {
        if (!active || team.info != null) return
        val now = SystemClock.elapsedRealtime()
        // An unknown key defaults to -60 000, so the first try passes. Example: a first call at 10
        // 000 passes (70 000 ≥ 15 000), and a second at 20 000 is refused (10 000 < 15 000). A
        // failed `add` means a read is already running.
        if (now - (lastAttempt[team.key] ?: -60_000L) < 15_000 || !resolvingKeys.add(team.key)) return
        lastAttempt[team.key] = SystemClock.elapsedRealtime()
        try { resolver.execute {
            try {
                // `NearbyInfo.read` is told which endpoints exist and is given a LAN call and a
                // GATT exchange to use.
                val raw = NearbyInfo.read(team.host.isNotBlank(), team.address.isNotBlank(),
                    { Wire.call(context, team.host, team.port, JSONObject().put("op", "info")) },
                    { GattClient.exchange(context, team.address, null) })
                // A reply with another version, another tag or an inactive status falls into
                // `catch` like a failed read.
                require(raw.getInt("v") == 2 && raw.getString("tag") == team.key &&
                    raw.getString("status") == "active")
                // Info that arrives after `close` is not stored.
                if (active) team.info = raw
            } catch (e: Exception) {
                message = "部分队伍名称尚未读到，可点选后重试；请让领队保持监测"
                Store.log("DISCOVERY_INFO_FAILED ${e.javaClass.simpleName}")
            } finally { resolvingKeys.remove(team.key) }
        } } catch (e: RejectedExecutionException) { resolvingKeys.remove(team.key) }
    }

    fun close() {
        // Cleared first so the probe loop, the scan callbacks and pending resolves stop recording.
        active = false
        probeSocket?.close(); probeSocket = null
        try { scanner?.stopScan(scanCallback) } catch (e: Exception) { }
        discovery?.let {
            try { context.getSystemService(NsdManager::class.java).stopServiceDiscovery(it) } catch (e: Exception) { }
        }
        // `shutdownNow` interrupts the running info reads and drops queued ones.
        scanner = null; discovery = null; resolver.shutdownNow()
        multicastLock?.let { try { if (it.isHeld) it.release() } catch (e: Exception) { } }
        multicastLock = null
    }
}
