/*
 * Finds nearby team members over Bluetooth LE by advertising a rotating token in service data and
 * scanning for the tokens of other members, then mapping each token back to a member id. start()
 * checks permissions and the adapter, starts a filtered scan, picks an advertiser if the device
 * supports one, and then calls refresh(). refresh() rebuilds the expected-token table for the
 * current time window and restarts advertising only when the advertised epoch changes. Each scan
 * result goes through consume(), which smooths the RSSI, keeps a short history and writes a
 * BleSeen per member into State.ble. The enabled flag lets callbacks that arrive after stop() be
 * ignored, and stop() clears every piece of state.
 */
package cn.bralatix

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.ParcelUuid
import android.os.SystemClock
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.collections.ArrayDeque

class BleMonitor(private val context: Context) {
    private var scanner: BluetoothLeScanner? = null
    private var advertiser: BluetoothLeAdvertiser? = null
    private val serviceUuid = ParcelUuid(DirectUuids.SERVICE)
    /**
     * Long.MIN_VALUE can never equal a computed epoch, so the first refresh after start or stop
     * always begins advertising.
     */
    private var activeEpoch = Long.MIN_VALUE
    /**
     * Maps a lowercase hex token to a member id. refresh() replaces it and consume() reads it.
     */
    private var tokens: Map<String, String> = emptyMap()
    private var enabled = false
    /**
     * This is elapsedRealtime in milliseconds. consume() drops results whose boot-based timestamp
     * is earlier, so sightings buffered from before the last start are ignored.
     */
    private var scanStarted = 0L
    /**
     * Holds (elapsed ms, smoothed RSSI) pairs for each member, kept at about one per 900 ms within
     * a 20 s window.
     */
    private val history = mutableMapOf<String, ArrayDeque<Pair<Long, Double>>>()

    private val adapter get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    fun canAdvertise(): Boolean = advertiser != null

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            // A success that arrives after stop(), or while Bluetooth is not ready, leaves
            // advertiseWorking unchanged.
            if (!enabled || BluetoothReadiness.read(context) != BluetoothReadiness.Status.READY) return
            State.advertiseWorking = true
            State.bluetoothMessage = "广播与扫描已启动，等待队伍信号"
            Store.log("BLE_ADVERTISE_STARTED")
        }

        override fun onStartFailure(errorCode: Int) {
            if (!enabled) return
            State.advertiseWorking = false
            State.bluetoothMessage = "广播失败（$errorCode），可使用网络定位"
            Store.log("BLE_ADVERTISE_ERROR code=$errorCode")
        }
    }

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) { consume(result) }
        override fun onBatchScanResults(results: MutableList<ScanResult>) { results.forEach { consume(it) } }
        override fun onScanFailed(errorCode: Int) {
            if (!enabled) return
            State.scanWorking = false
            State.bluetoothMessage = "扫描失败（$errorCode），稍后自动重试"
            Store.log("BLE_SCAN_ERROR code=$errorCode")
        }
    }

    private fun has(permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    // Rotating 8-byte token: HMAC-SHA256 of "session|epoch" keyed with the hex-encoded seed.
    private fun token(seed: String, epoch: Long): ByteArray {
        // Each pair of hex characters becomes one byte, so a 64-character seed gives a 32-byte
        // key. A non-hex character makes toInt throw, and refresh() catches that.
        val key = seed.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        // Tokens agree only when both devices use the same session value and epoch.
        return mac.doFinal("${Store.get("session")}|$epoch".toByteArray())
            .copyOfRange(0, 8)
    }

    /**
     * The mask stops sign extension, so the byte -1 becomes "ff" and not "ffffffff".
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it.toInt() and 255) }

    @Suppress("MissingPermission")
    private fun consume(result: ScanResult) {
        // The nanosecond timestamp is converted to milliseconds so it can be compared with
        // scanStarted.
        if (!State.running || !enabled ||
            BluetoothReadiness.read(context) != BluetoothReadiness.Status.READY ||
            result.timestampNanos / 1_000_000 < scanStarted) return
        val payload = result.scanRecord?.getServiceData(serviceUuid) ?: return
        // Payload: [version, role flag, 8-byte token]
        if (payload.size != 10 || payload[0] != (if (DirectApi.enabled()) 2 else 1).toByte()) return
        // Unknown tokens are dropped, and so is this device's own token, because refresh() leaves
        // out this device's id.
        val id = tokens[hex(payload.copyOfRange(2, 10))] ?: return
        // A role byte of 1 marks the sender as leader, and a non-host then records that sender's
        // address.
        if (DirectApi.enabled() && payload[1] == 1.toByte() && !DirectApi.isHost()) {
            try { Store.put("leader_address", result.device.address) } catch (_: SecurityException) {}
        }
        val now = SystemClock.elapsedRealtime()
        val previous = State.ble[id]
        // This is an exponential moving average, for example with a previous smoothed value of -70
        // and an rssi of -60 it gives -70*.7 + -60*.3 = -67.
        val smoothed = previous?.let { it.smoothed * .7 + result.rssi * .3 } ?: result.rssi.toDouble()
        val samples = history.getOrPut(id) { ArrayDeque() }
        // A sample is added only if more than 900 ms have passed since the last one, which caps
        // how dense the history gets.
        if (samples.isEmpty() || now - samples.last().first > 900) samples.addLast(now to smoothed)
        // Samples older than 20 s are trimmed, but at least one is always kept.
        while (samples.size > 1 && now - samples.first().first > 20_000) samples.removeFirst()
        // A weakening trend needs at least 10 samples spanning 15 s or more and a drop of 10 or
        // more. For example, an oldest value of -60 and a current one of -72 gives a drop of 12,
        // so weakening is true.
        val weakening = samples.size >= 10 && now - samples.first().first >= 15_000 &&
            samples.first().second - smoothed >= 10
        State.ble[id] = BleSeen(now, result.rssi, smoothed, weakening)
        State.bluetoothMessage = if (State.advertiseWorking) "正在广播和接收队伍信号" else "正在接收；本机广播不可用"
        // A log line is written at most once every 5 s per peer.
        if (previous == null || now - previous.elapsed > 5_000) Store.log("BLE_SEEN peer=${id.take(8)} rssi=${result.rssi}")
    }

    @Suppress("MissingPermission")
    fun start() {
        try {
            enabled = true
            // Resetting this here ignores results still queued from an earlier scan.
            scanStarted = SystemClock.elapsedRealtime()
            if (!has(Manifest.permission.BLUETOOTH_SCAN) ||
                !has(Manifest.permission.BLUETOOTH_ADVERTISE) ||
                !has(Manifest.permission.BLUETOOTH_CONNECT)) {
                State.bluetoothMessage = "附近设备权限未授权"
                return
            }
            val currentAdapter = adapter
            if (currentAdapter?.isEnabled != true) {
                State.bluetoothMessage = "蓝牙未开启，蓝牙测距不可用"
                return
            }
            scanner = currentAdapter.bluetoothLeScanner
            // Android reports a result if it matches any filter. The second filter compares only
            // the first service-data byte, through the single-byte mask, against the version.
            val filters = listOf(
                ScanFilter.Builder().setServiceUuid(serviceUuid).build(),
                ScanFilter.Builder().setServiceData(
                    serviceUuid,
                    byteArrayOf((if (DirectApi.enabled()) 2 else 1).toByte()),
                    byteArrayOf(0xFF.toByte())
                ).build()
            )
            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED).setReportDelay(0).build()
            scanner?.startScan(filters, settings, callback)
            // This only means a scanner exists. An asynchronous failure clears it later through
            // onScanFailed.
            State.scanWorking = scanner != null
            advertiser = if (currentAdapter.isMultipleAdvertisementSupported) currentAdapter.bluetoothLeAdvertiser else null
            if (advertiser == null) State.bluetoothMessage = "本机无法广播，仅扫描与网络定位可用"
            // This check runs last, so its message overwrites the earlier ones.
            if (!context.getSystemService(LocationManager::class.java).isLocationEnabled) {
                State.bluetoothMessage = "系统定位开关已关闭，蓝牙扫描可能被系统限制；请开启定位"
            }
            refresh()
        } catch (_: SecurityException) {
            State.scanWorking = false
            State.advertiseWorking = false
            State.bluetoothMessage = "附近设备权限已撤销，请重新授权"
            Store.log("BLE_PERMISSION_REVOKED")
        } catch (error: Exception) {
            State.scanWorking = false
            State.bluetoothMessage = "蓝牙启动失败：${error.javaClass.simpleName}"
            Store.log("BLE_START_ERROR ${error.javaClass.simpleName}")
        }
    }

    @Suppress("MissingPermission")
    fun refresh() {
        try {
            if (!has(Manifest.permission.BLUETOOTH_CONNECT) || adapter?.isEnabled != true) {
                State.scanWorking = false
                State.advertiseWorking = false
                State.bluetoothMessage = "蓝牙已关闭，蓝牙测距不可用；开启后自动恢复"
                return
            }
            // Server time is split into 2-minute epochs, so 1_000_000 ms gives epoch 8. Accepting
            // tokens for epochs 7 to 9 tolerates clock skew across an epoch boundary.
            val epoch = State.serverNow() / 120_000
            tokens = State.members()
                .filter { it.optString("status") == "active" && it.optString("id") != State.myId() }
                .flatMap { member ->
                    val seed = member.optString("ble_seed")
                    // In direct mode a leader is matched by the session tag and not by its seed,
                    // which is the same token the host branch advertises below. If keys repeat in
                    // toMap, the last one wins.
                    if (DirectApi.enabled() && member.optString("role") == "leader") {
                        listOf(hex(DirectCrypto.tag(Store.get("session"))) to member.getString("id"))
                    } else if (seed.length == 64) (-1..1).map { hex(token(seed, epoch + it)) to member.getString("id") } else emptyList()
                }.toMap()
            // If this device has no seed, the token table is still updated but nothing is
            // advertised.
            val seed = State.me()?.optString("ble_seed") ?: return
            if (DirectApi.isHost() && !DirectApi.gattReady()) return
            // A host always advertises epoch 0, so once started it is not restarted at each epoch
            // change.
            val advertisedEpoch = if (DirectApi.isHost()) 0L else epoch
            if (advertisedEpoch == activeEpoch || seed.length != 64 || advertiser == null) return
            // Advertising is stopped before it starts again so the same callback can be reused.
            // advertiseWorking stays false until onStartSuccess.
            advertiser?.stopAdvertising(advertiseCallback)
            State.advertiseWorking = false
            val token = if (DirectApi.isHost()) DirectCrypto.tag(Store.get("session")) else token(seed, epoch)
            val data = AdvertiseData.Builder().setIncludeDeviceName(false).setIncludeTxPowerLevel(false)
                .addServiceData(serviceUuid, byteArrayOf((if (DirectApi.enabled()) 2 else 1).toByte(), (if (State.leader()) 1 else 2).toByte()) + token).build()
            // The scan response carries the service UUID so the first scan filter can match, while
            // the main packet carries the service data.
            val scanResponse = AdvertiseData.Builder().setIncludeDeviceName(false).addServiceUuid(serviceUuid).build()
            val settings = AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .setConnectable(DirectApi.isHost()).setTimeout(0).build()
            advertiser?.startAdvertising(settings, data, scanResponse, advertiseCallback)
            // The epoch is recorded when the start is requested, not when the success callback
            // arrives.
            activeEpoch = advertisedEpoch
        } catch (_: SecurityException) {
            State.bluetoothMessage = "附近设备权限已撤销"
            State.scanWorking = false
            State.advertiseWorking = false
        } catch (error: Exception) {
            // A generic failure here leaves advertiseWorking untouched.
            State.bluetoothMessage = "蓝牙受限：${error.javaClass.simpleName}"
            State.scanWorking = false
        }
    }

    @Suppress("MissingPermission")
    fun stop() {
        // This is cleared first so that scan and advertise callbacks still in flight return early.
        enabled = false
        // Stop errors are swallowed so the rest of the teardown always runs.
        try { scanner?.stopScan(callback) } catch (_: Exception) {}
        try { advertiser?.stopAdvertising(advertiseCallback) } catch (_: Exception) {}
        scanner = null
        advertiser = null
        State.scanWorking = false
        State.advertiseWorking = false
        // Putting back the sentinel makes the next start() advertise again.
        activeEpoch = Long.MIN_VALUE
        tokens = emptyMap()
        history.clear()
        State.ble.clear()
    }
}
