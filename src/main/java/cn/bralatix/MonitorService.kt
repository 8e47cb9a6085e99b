/*
 * Runs a foreground service that, once the stored session and monitoring request check out,
 * re-evaluates every active teammate each second and raises notifications about distance, lost
 * contact and requests. onStartCommand checks the stored session, starts in the foreground with
 * the service types its permissions allow, and posts the tick runnable on the main looper. The
 * tick stops the service when the session, request or activity no longer holds, and waits for
 * approval while syncing every 3 s. After approval it starts Bluetooth, discovery and location
 * updates and feeds per-peer Evidence into Rules. Network work runs in sync() on a single
 * background thread, gated by busy, and shares nextSync with the tick for scheduling and back-off.
 * onDestroy resets the shared State flags and releases the receiver, listeners, radios and
 * executor.
 */
package cn.bralatix

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import org.json.JSONObject

/**
 * Implementing LocationListener lets startLocations register the service itself, so fixes arrive
 * in onLocationChanged on the main looper.
 */
class MonitorService : Service(), LocationListener {
    private lateinit var ble: BleMonitor
    private lateinit var locations: LocationManager
    /**
     * Null until restartDiscovery creates one and again after onDestroy; while set, the tick
     * resolves every team it has found on each pass.
     */
    private var directDiscovery: TeamDiscovery? = null
    /**
     * Null until the first checkBluetooth, so that first read always counts as a change: it stops
     * the radios and sets the Bluetooth message.
     */
    private var radioStatus: BluetoothReadiness.Status? = null
    /**
     * Reset to 0 after each successful snapshot and raised in sync's catch. The back-off there is
     * min(30 s, failedSyncs × 5 s), so 3 failures wait 15 s and 7 or more wait 30 s.
     */
    private var failedSyncs = 0
    /**
     * Written on the main thread by the tick, checkBluetooth and beginMonitoring, and on the
     * network thread by sync's catch, hence volatile. Setting it to 0 makes the next tick sync at
     * once, because elapsedRealtime is never negative.
     */
    @Volatile private var nextSync = 0L
    private val handler = Handler(Looper.getMainLooper())
    private val network = Executors.newSingleThreadExecutor()
    /**
     * The tick's compareAndSet lets at most one sync be queued or running, and sync's finally
     * clears it even when the sync throws.
     */
    private val busy = AtomicBoolean(false)
    /**
     * Holds one Rules per peer id, created on first use and kept for the service's life, so each
     * peer's evaluation state carries from tick to tick.
     */
    private val rules = mutableMapOf<String, Rules>()
    /**
     * For each peer, holds the code and elapsedRealtime of the last alert or weakening
     * notification; the tick uses it to throttle repeats.
     */
    private val lastNotified = mutableMapOf<String, Pair<String, Long>>()
    /**
     * Set.add returns false for an id already present, so each attention request alerts the leader
     * at most once per service instance.
     */
    private val requestsNotified = mutableSetOf<String>()
    /**
     * Same once-per-id rule for leader sync reminders; like requestsNotified, it is touched only
     * from the network thread.
     */
    private val remindersNotified = mutableSetOf<String>()
    private var historyKey: String? = null
    /**
     * Each stop path overwrites this before calling stopSelf, so onDestroy passes the latest
     * reason to History.stop.
     */
    private var stopReason = "监测服务停止"
    /**
     * Captured once in onStartCommand. Every tick and every sync compare the stored session and
     * request against it and stop the service on any mismatch.
     */
    private var sessionId = ""
    /**
     * Set by beginMonitoring, so after monitoring begins the phase check still sees approval even
     * once the snapshot is older than 30 s.
     */
    private var approvalConfirmed = false
    /**
     * Latch that limits the local-fault alert to one per fault episode; it clears as soon as
     * contactHealthy reports true again.
     */
    private var localFaultNotified = false
    /**
     * Consulted on every checkBluetooth call to decide whether scanning and the Bluetooth host
     * should be torn down and started again.
     */
    private val radioRestart = RadioRestartGate()
    private fun notes(): NotificationManager =
        getSystemService(NotificationManager::class.java)
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The adapter-state receiver registered here is unregistered in onDestroy, which runs even
     * when onStartCommand stops the service early. On SDK 33 and above it uses the overload that
     * takes an export flag.
     */
    override fun onCreate() {
        super.onCreate()
        ble = BleMonitor(this)
        locations = getSystemService(LocationManager::class.java)
        createChannels(this)
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(radioReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(radioReceiver, filter)
        }
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not re-create the service on its own
     * after killing it. A new start command is needed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The STOP action comes from the ongoing notification's button. Removing monitor_requested
        // also makes later sync and tick guards fail, and it is checked before the serviceActive
        // guard so it works while running.
        if (intent?.action == "STOP") {
            Store.remove("monitor_requested")
            stopReason = "用户通过通知停止监测"
            History.event("monitor_stop_requested", stopReason, key = historyKey)
            stopSelf(); return START_NOT_STICKY
        }
        // A start command that arrives while already active is ignored, so a second tick loop is
        // never posted.
        if (State.serviceActive) return START_NOT_STICKY
        sessionId = Store.get("session")
        // Start conditions: a non-blank session, a request matching that session, no pending exit,
        // and a member status of pending or active. A null member gives a null status, which is
        // not in the list, so the service stops.
        if (sessionId.isBlank() || Store.get("monitor_requested") != sessionId
            || Store.get("pending_exit").isNotBlank()
            || State.me()?.optString("status") !in listOf("pending", "active")
        ) {
            stopSelf()
            return START_NOT_STICKY
        }

        try {
            historyKey = History.currentKey()
            // Builds the service-type bitmask from grants: location only with fine location,
            // connected-device only with both scan and advertise. With fine location alone, the
            // value is just the location type.
            var serviceTypes = 0
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
                serviceTypes = serviceTypes or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            }
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) ==
                PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                serviceTypes =
                    serviceTypes or ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            }
            // Id 1 is reserved for this ongoing notification; notify() remaps id 1 to 1001 so an
            // alert can never replace it.
            startForeground(1, ongoing("正在等待审批或确认成员状态，获批后自动监测"),
                serviceTypes)
            State.serviceActive = true
            // Clears shared State so a previous run's running flag, position, Bluetooth readings
            // and assessments do not carry into this one.
            State.running = false; State.local = null; State.ble.clear()
            State.assessments.clear()
            State.locationMessage = "确认审批前不采集或共享位置"
            History.event("approval_wait_started", "已启用审批确认与自动监测", key = historyKey)
            // Runs the first tick at once; every later tick is reposted by the tick itself.
            handler.post(tick)
        } catch (error: Exception) {
            State.networkMessage =
                "监测启动失败：${error.javaClass.simpleName}"
            stopReason = "监测启动失败"
            History.event(
                "monitor_start_failed", stopReason,
                "本机状态",
                JSONObject()
                    .put("error_type", error.javaClass.simpleName),
                historyKey
            )
            Store.log("START_FAILED ${error.javaClass.simpleName}")
            stopSelf()
        }
        return START_NOT_STICKY
    }

    /**
     * Runs once a second on the main thread: session guards, discovery, Bluetooth check, end of
     * activity, approval phase, then per-peer evaluation. Paths that return without postDelayed
     * end the loop, and each of them calls stopSelf, except the guard at the top.
     */
    private val tick = object : Runnable {
        override fun run() {
            // Once onDestroy has cleared serviceActive, a tick that is still queued returns
            // without reposting.
            if (!State.serviceActive) return
            val time = SystemClock.elapsedRealtime()
            if (Store.get("session") != sessionId ||
                Store.get("monitor_requested") != sessionId ||
                Store.get("pending_exit").isNotBlank()
            ) {
                stopSelf(); return
            }
            // Each pass re-resolves every team found so far and hands its endpoint to DirectApi.
            directDiscovery?.let { discovery ->
                discovery.teams.values.forEach {
                    discovery.resolve(it); DirectApi.learnEndpoint(it)
                }
            }
            checkBluetooth()
            val currentSnapshot = State.snapshot
            // The activity counts as over when its status is ended or the server time has reached
            // expires_at. A missing expires_at defaults to Long.MAX_VALUE and so never expires by
            // time.
            if (currentSnapshot?.optString("status") == "ended" ||
                (currentSnapshot != null &&
                 State.serverNow() >= currentSnapshot.optLong(
                     "expires_at", Long.MAX_VALUE))) {
                // A host stays up until DirectApi.endingUntil passes on the elapsedRealtime clock,
                // checking again each second to pass the end state on to teammates; after that it
                // falls through and stops.
                if (DirectApi.isHost() &&
                    time < DirectApi.endingUntil) {
                    notes().notify(
                        1,
                        ongoing("活动已结束，正在向可连接的队员传递结束状态")
                    )
                    handler.postDelayed(this, 1000)
                    return
                }
                notify(
                    "活动已结束",
                    "监测已停止，请返回应用查看活动状态", 10
                )
                stopReason = "活动已结束或到期"
                History.event(
                    "activity_ended", stopReason, "本机状态", null,
                    historyKey, "end", "ended"
                )
                Store.remove("monitor_requested")
                // Only a host that had an ending window set also clears the stored session.
                if (DirectApi.isHost() && DirectApi.endingUntil > 0L) {
                    Store.clearSession(stopReason)
                }
                stopSelf(); return
            }
            val me = State.me()
            // Approval counts as fresh while the snapshot's age on arrival plus the time since it
            // was stored stays under 30 s. For example, 5 000 + 20 000 = 25 000 is fresh, while 5
            // 000 + 26 000 = 31 000 is stale. coerceAtLeast(0) keeps the elapsed part from going
            // negative.
            val approvalFresh = State.snapshotInitialAge +
                (time - State.snapshotElapsed).coerceAtLeast(0) <
                30_000L
            // STOPPED and WAITING both return here; only MONITORING continues to the evaluation
            // below.
            when (MonitoringPolicy.phase(
                true, false, false, me?.optString("status"),
                approvalConfirmed || approvalFresh
            )) {
                MonitoringPolicy.Phase.STOPPED -> {
                    Store.remove("monitor_requested")
                    stopReason = "成员已退出、被移除或申请失效"
                    stopSelf(); return
                }
                MonitoringPolicy.Phase.WAITING -> {
                    // While waiting, a snapshot sync is queued at most every 3 s, faster than the
                    // 8–12 s used during monitoring, so approval is noticed sooner.
                    if (time >= nextSync && busy.compareAndSet(false, true)) {
                        nextSync = time + 3000
                        network.execute { sync() }
                    }
                    notes().notify(
                        1,
                        ongoing(
                            if (radioStatus != BluetoothReadiness.Status.READY) {
                                "等待审批 · 蓝牙不可用，请返回应用检查"
                            } else {
                                "等待审批确认 · 获批后自动开始监测"
                            }
                        )
                    )
                    handler.postDelayed(this, 1000); return
                }
                MonitoringPolicy.Phase.MONITORING -> {
                    // beginMonitoring runs only while State.running is false. If it throws, the
                    // service raises alert 11 and stops, rather than retrying on the next tick.
                    if (!State.running) {
                        try {
                            beginMonitoring()
                        } catch (error: Exception) {
                            stopReason = "启动监测失败：${error.javaClass.simpleName}"
                            State.networkMessage = stopReason
                            History.event(
                                "monitor_start_failed", stopReason,
                                "本机状态", null, historyKey
                            )
                            notify(
                                "监测启动失败",
                                "请返回应用检查权限并恢复自动监测", 11
                            )
                            stopSelf()
                            return
                        }
                    }
                }
            }
            if (radioStatus == BluetoothReadiness.Status.READY) ble.refresh()
            describePosition()
            // The fault alert waits until 30 s after State.started, so Bluetooth scanning or the
            // first sync has time to come up.
            val localHealthy = contactHealthy(time)
            if (!localHealthy &&
                time - State.started >= 30_000 && !localFaultNotified) {
                History.event(
                    "local_fault", "本机监测受限",
                    "本机判断", null, historyKey, null, null
                )
                notify(
                    "本机监测受限",
                    "蓝牙扫描和网络同步均不可用，请检查权限、蓝牙与网络", 12
                )
                localFaultNotified = true
            } else if (localHealthy) {
                if (localFaultNotified) History.event(
                    "local_recovered", "本机监测通道恢复",
                    "本机判断", null, historyKey, null, null
                )
                localFaultNotified = false
            }
            val watchedIds = mutableSetOf<String>()
            for (member in State.members().filter {
                it.optString("id") != State.myId()
                    && it.optString("status") == "active"
            }) {
                val peerId = member.getString("id")
                watchedIds.add(peerId)
                // A Bluetooth reading is used only when radioUsable accepts it; otherwise radio is
                // null, so the Bluetooth age and RSSI go into Evidence as null.
                val radio = State.ble[peerId]?.takeIf {
                    MonitoringPolicy.radioUsable(
                        radioStatus == BluetoothReadiness.Status.READY,
                        State.scanWorking,
                        member.optJSONObject("health")
                            ?.optString("bluetooth_state"),
                        State.memberAge(member)
                    )
                }
                // Milliseconds since the last Bluetooth reading for this peer, on the same
                // elapsedRealtime clock as time.
                val bleAge = radio?.let { time - it.elapsed }
                val healthAge = State.memberAge(member)
                val commOk = contactHealthy(time)
                val rule = rules.getOrPut(peerId) { Rules() }
                val health = rule.evaluate(Evidence(
                    elapsedMs = time,
                    startedMs = State.started,
                    monitoringHealthy = commOk,
                    bleAgeMs = bleAge,
                    networkAgeMs = healthAge,
                    bleRssi = radio?.smoothed,
                    weakening = radio?.weakening == true,
                    local = State.local?.fix(),
                    remote = State.remoteFix(member),
                    threshold = currentSnapshot
                        ?.optDouble("threshold_m", 200.0) ?: 200.0,
                    // 用蓝牙最后收到的本机时间与对方序号识别新的远端样本
                    evidenceSequence = "${radio?.elapsed ?: 0L}:${member.optLong("seq")}"
                ))
                // put returns the previous assessment, so logging and the History record happen
                // only when the code changes.
                val previous = State.assessments.put(peerId, health)
                if (previous?.code != health.code) {
                    Store.log("STATE peer=${peerId.take(8)} code=${health.code}")
                    History.assessment(historyKey, member, health)
                }
                val notificationHistory = lastNotified[peerId]
                // Alerts a severity-2 result when it is the first, when its code changed, or when
                // more than 120 s have passed since the last alert. An unreachable peer alerted at
                // 0 s is not alerted again at 100 s, but is at 121 s. All three branches use
                // peerId.hashCode(), so a newer notice replaces the older one for that peer.
                if (health.severity == 2 &&
                    (notificationHistory == null ||
                        notificationHistory.first != health.code ||
                        time - notificationHistory.second > 120_000)
                ) {
                    notify("${member.optString("nickname")} · ${health.title}",
                        health.explanation, peerId.hashCode())
                    lastNotified[peerId] = health.code to time
                } else if (health.code == "weakening" &&
                    previous?.code != "weakening" &&
                    (notificationHistory == null ||
                        time - notificationHistory.second > 60_000)) {
                    notify(
                        "${member.optString("nickname")} · 信号减弱",
                        health.explanation, peerId.hashCode(), "advisory"
                    )
                    lastNotified[peerId] = health.code to time
                } else if (previous?.code in listOf("unreachable", "recovering") &&
                    health.code !in listOf(
                        "unreachable", "recovering", "local_fault", "waiting"
                    )) {
                    notify("${member.optString("nickname")} · 联系已恢复",
                        "已连续收到新的联系信息，请核对队伍状态", peerId.hashCode())
                }
            }
            State.assessments.keys.removeAll { it !in watchedIds }
            // During monitoring, syncs are spaced 8–12 s apart with random jitter; a draw of 2 500
            // schedules the next one 10 500 ms later.
            if (time >= nextSync && busy.compareAndSet(false, true)) {
                nextSync = time + 8000 + Random.nextLong(0, 4000)
                network.execute { sync() }
            }
            // The ongoing text counts the peers assessed this pass and how many of them are at
            // severity 2.
            notes().notify(1, ongoing(
                if (radioStatus != BluetoothReadiness.Status.READY) {
                    "蓝牙测距不可用 · 可用网络定位继续 · 点击处理"
                } else {
                    "${State.assessments.size} 人监测中 · " +
                        "${State.assessments.values.count { it.severity == 2 }} 项需关注"
                }
            ))
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * Picks up adapter state changes on the main thread straight away instead of at the next tick,
     * and ignores them once the service is inactive.
     */
    private val radioReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action == BluetoothAdapter.ACTION_STATE_CHANGED &&
                State.serviceActive) {
                checkBluetooth()
            }
        }
    }

    /**
     * Called from the tick the first time MONITORING is reached. State.started anchors the 30 s
     * fault grace and Rules' startedMs. A host starts serving, while others restart discovery
     * without Bluetooth scanning. Resetting nextSync sends the first telemetry on this tick.
     */
    private fun beginMonitoring() {
        approvalConfirmed = true
        State.running = true; State.started = SystemClock.elapsedRealtime()
        State.local = null
        History.start(historyKey)
        Store.put("was_monitoring", "yes")
        if (DirectApi.isHost()) DirectApi.startHost()
        else if (DirectApi.enabled()) restartDiscovery(false)
        checkBluetooth(); startLocations(); nextSync = 0L
        History.event(
            "monitor_auto_started", "成员身份已确认，自动启动监测",
            "审批同步", null, historyKey
        )
        Store.log("MONITOR_STARTED role=${State.me()?.optString("role")} " +
                "sdk=${Build.VERSION.SDK_INT}")
    }

    /**
     * A status change stops Bluetooth and the Bluetooth host, clears assessments and forces a
     * sync. Starting the radios again is left to the radioRestart gate below, which is asked on
     * every call whether or not the status changed.
     */
    private fun checkBluetooth() {
        val status = BluetoothReadiness.read(this)
        val previous = radioStatus
        if (previous != status) {
            radioStatus = status
            ble.stop(); DirectApi.stopBluetoothHost()
            // Before monitoring, a non-host that uses direct mode restarts discovery, with
            // Bluetooth scanning only when the radio is READY.
            if (!State.running && DirectApi.enabled() && !DirectApi.isHost()) {
                restartDiscovery(status == BluetoothReadiness.Status.READY)
            }
            State.assessments.clear(); nextSync = 0L
            if (status != BluetoothReadiness.Status.READY) {
                State.bluetoothMessage = status.message
                History.event("bluetooth_unavailable", status.message,
                    "本机蓝牙状态", null, historyKey)
                notify("蓝牙测距不可用",
                    "${status.message}。点击返回应用开启蓝牙或授权。", 13)
            } else {
                State.bluetoothMessage = if (State.running) {
                    "蓝牙已开启，正在恢复扫描和广播"
                } else {
                    "蓝牙已开启，等待审批后自动监测"
                }
                // The previous != null check keeps the first read at startup from being recorded
                // as an enable event.
                if (previous != null) History.event("bluetooth_enabled",
                    "蓝牙已开启，重新建立蓝牙监测", "本机蓝牙状态", null, historyKey)
                notes().cancel(13)
            }
        }
        val now = SystemClock.elapsedRealtime()
        // Advertising counts as working when scanning works and either the device cannot advertise
        // or advertising is up, so devices without advertising need only a working scan.
        val advertisingWorking =
                State.scanWorking &&
                    (!ble.canAdvertise() || State.advertiseWorking)
        if (radioRestart.allow(
                now, status == BluetoothReadiness.Status.READY, State.running,
                advertisingWorking
            )) {
            ble.stop(); DirectApi.stopBluetoothHost()
            DirectApi.startBluetoothHost(); ble.start()
        }
    }

    /**
     * Closes the old discovery before replacing it, so no more than one TeamDiscovery instance is
     * left running.
     */
    private fun restartDiscovery(scanBluetooth: Boolean) {
        directDiscovery?.close()
        directDiscovery = TeamDiscovery(this, scanBluetooth).also { it.start() }
    }

    /**
     * Fixes are ignored before monitoring starts and when they lack a positive accuracy.
     */
    override fun onLocationChanged(location: Location) {
        if (!State.running || !location.hasAccuracy() ||
            location.accuracy <= 0) return
        // Converts nanoseconds since boot to milliseconds on the elapsedRealtime clock, so ages
        // come from plain subtraction; 123 456 789 000 ns gives 123 456 ms.
        val elapsed = location.elapsedRealtimeNanos / 1_000_000
        val next = PositionCandidate(
            location.latitude, location.longitude, location.accuracy.toDouble(),
            elapsed, location.isMock
        )
        // PositionSelector decides whether the new fix replaces the current one; each accepted fix
        // gets a new random UUID.
        if (!PositionSelector.use(
                State.local?.candidate(), next,
                SystemClock.elapsedRealtime()
            )) return
        State.local = LocalPosition(
            next.lat, next.lon, next.accuracy,
            location.time, elapsed, UUID.randomUUID().toString(),
            location.provider ?: "unknown"
        )
        describePosition()
        Store.log("LOCATION source=${location.provider} accuracy=${location.accuracy.toInt()} age=${SystemClock.elapsedRealtime() - elapsed}")
    }

    /**
     * Registers for updates every 10 s with no minimum distance, on the main looper, for each
     * provider among GPS, network and fused that the device lists. Only providers that are
     * currently enabled are counted. A SecurityException marks the grant as revoked, and an
     * unknown provider is skipped.
     */
    private fun startLocations() {
        val providers = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            "fused"
        ).filter { it in locations.allProviders }
        var acceptedCount = 0
        var revoked = false
        for (provider in providers) {
            try {
                locations.requestLocationUpdates(
                    provider, 10_000, 0f, this, Looper.getMainLooper()
                )
                if (locations.isProviderEnabled(provider)) acceptedCount++
            } catch (_: SecurityException) {
                State.locationMessage = "定位权限已撤销"
                revoked = true
            } catch (_: IllegalArgumentException) {}
        }
        // With no source registered because the grant was revoked, that message stays.
        if (revoked && acceptedCount == 0) return
        // The message lists every listed provider, including ones that are currently disabled.
        State.locationMessage = if (acceptedCount == 0) {
            "请开启系统定位；本机当前没有启用的位置来源"
        } else {
            "正在获取位置：${providers.joinToString(" / ") { providerName(it) }}"
        }
    }

    /**
     * Shows the age in whole seconds and flags fixes older than 30 s; an age of 45 300 ms shows as
     * 45 seconds, expired.
     */
    private fun describePosition() {
        val fix = State.local ?: return
        State.locationMessage =
            "${providerName(fix.provider)} · " +
                "精度约 ${fix.accuracy.toInt()} 米 · " +
                "${fix.fix().ageMs / 1000} 秒前" +
                if (fix.fix().ageMs > 30_000) "（已过期）" else ""
    }

    override fun onProviderDisabled(provider: String) {
        // Only a system-wide location switch-off changes the message; a single provider turning
        // off leaves it as it was.
        if (!locations.isLocationEnabled) {
            State.locationMessage = "系统定位已关闭；旧位置不代表当前位置"
        }
    }

    override fun onProviderEnabled(provider: String) {
        // Registers all providers again so the message reflects the newly enabled source.
        startLocations()
    }

    /**
     * A working Bluetooth scan is enough. Otherwise a host needs its LAN ready and a non-empty
     * Wi-Fi result, and a non-host needs a sync within the last 30 s. A lastSync of 0 means no
     * sync yet, so it counts as unhealthy.
     */
    private fun contactHealthy(time: Long): Boolean {
        if (State.scanWorking) return true
        return if (DirectApi.isHost()) {
            DirectApi.lanReady() && Wire.wifi(this).isNotEmpty()
        } else {
            State.lastSync > 0 && time - State.lastSync < 30_000
        }
    }

    /**
     * Runs on the network thread and repeats the tick's guards, because state may change between
     * queuing and running. Order: snapshot, reminders, then for an active running member
     * telemetry, pending attention, a second snapshot, and leader handling of attention.
     */
    private fun sync() {
        try {
            val snapshotSessionId = Store.get("session")
            if (!State.serviceActive || snapshotSessionId != sessionId ||
                Store.get("monitor_requested") != sessionId ||
                Store.get("pending_exit").isNotBlank()) return
            Api.snapshot()
            failedSyncs = 0
            processSyncReminders()
            // Before monitoring starts, a sync only refreshes the snapshot and handles reminders.
            if (!State.running) return
            val me = State.me()
            if (me?.optString("status") != "active") return
            val currentSnapshot = State.snapshot
            if (currentSnapshot?.optString("status") == "ended" ||
                Store.get("monitor_requested") != sessionId) return
            // Each telemetry post takes a new sequence number from Store; location is included
            // only when the fix is under 30 s old.
            val payload = JSONObject().put("seq", Store.nextSeq()).put("health",
                JSONObject()
                    .put("monitoring", true)
                    .put("ble_scan", State.scanWorking)
                    .put("ble_advertise", State.advertiseWorking)
                    .put("bluetooth_state", BluetoothReadiness.read(this).wire)
                    .put("location_enabled", locations.isLocationEnabled)
                    .put("battery",
                         getSystemService(BatteryManager::class.java)
                             .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)))
            State.local?.takeIf { it.fix().ageMs < 30_000 }
                ?.let { payload.put("location", it.json()) }
            Api.request("/v1/sessions/$snapshotSessionId/telemetry", payload)
            // Checked again after the telemetry request, because the session may have changed or
            // an exit may have been queued while it ran.
            if (!State.running || Store.get("session") != snapshotSessionId ||
                Store.get("pending_exit").isNotBlank()) return
            processAttention(snapshotSessionId)
            Api.snapshot()
            failedSyncs = 0
            val attention = State.snapshot?.optJSONArray("attention")
            // The leader gets one notice per attention id in sent or delivered state. Events still
            // in sent are acknowledged as delivered on every pass, and the set stops repeat
            // alerts.
            if (State.leader() && attention != null) {
                for (index in 0 until attention.length()) {
                    val event = attention.getJSONObject(index)
                    val status = event.optString("status")
                    val id = event.getString("id")
                    if (status in listOf("sent", "delivered") &&
                        requestsNotified.add(id)) {
                        val sender = State.members().firstOrNull {
                            it.optString("id") == event.optString("sender")
                        }?.optString("nickname") ?: "队员"
                        notify("$sender 请求关注", "请在应用内查看并确认收到",
                            id.hashCode())
                    }
                    if (status == "sent") {
                        Api.request("/v1/attention/$id/delivered", JSONObject())
                    }
                }
            }
        } catch (error: Exception) {
            // The wait grows 5 s per consecutive failure up to 30 s. An ApiException shows its own
            // message, and any other error gets the generic text.
            failedSyncs++
            State.networkMessage = if (error is ApiException) error.message.toString() else "队伍数据暂未传达；继续蓝牙扫描与本机定位"
            Store.log("SYNC_FAILED ${error.javaClass.simpleName}${if (error is ApiException) " status=${error.status}" else ""}")
            nextSync = SystemClock.elapsedRealtime() +
                minOf(30_000L, failedSyncs * 5_000L)
            // Access errors stop monitoring: 401 and 403 always, and 409 as well when direct mode
            // is off.
            if (error is ApiException && error.status in if (DirectApi.enabled()) {
                    listOf(401, 403)
                } else {
                    listOf(401, 403, 409)
                }
            ) {
                // The stop is posted to the main thread, where the tick and receiver run. It
                // checks again there in case the service already stopped or the session changed.
                handler.post {
                    if (State.serviceActive &&
                        Store.get("session") == sessionId) {
                        Store.remove("monitor_requested")
                        stopReason = "活动或成员身份状态变化"
                        History.event(
                            "access_changed", stopReason, "同步观察",
                            JSONObject().put("status_code", error.status),
                            historyKey
                        )
                        notify("活动或身份状态已变化",
                            "请返回应用重新同步；监测已停止", 11)
                        stopSelf()
                    }
                }
            }
        } finally { busy.set(false) }
    }

    /**
     * Runs only for non-leaders. Each non-blank reminder id produces one advisory and one History
     * event per service instance.
     */
    private fun processSyncReminders() {
        if (State.leader()) return
        val reminders =
            State.snapshot?.optJSONArray("sync_reminders") ?: return
        for (index in 0 until reminders.length()) {
            val reminder = reminders.getJSONObject(index)
            val id = reminder.optString("id")
            if (id.isNotBlank() && remindersNotified.add(id)) {
                notify(
                    "领队提醒立即同步",
                    "请尽快靠近领队或点击立即同步，恢复队伍状态",
                    id.hashCode(), "advisory"
                )
                History.event(
                    "sync_reminder_received",
                    "收到领队的立即同步提醒", "队伍同步",
                    JSONObject().put("reminder_id", id), historyKey
                )
            }
        }
    }

    /**
     * Any pending cancel is sent first; 404 and 410 count as done. Other errors propagate to
     * sync's catch, which leaves the cancel stored for the next sync and skips the attention send
     * this round.
     */
    private fun processAttention(sid: String) {
        val pendingCancel = Store.get("pending_cancel")
        if (pendingCancel.isNotBlank()) {
            try {
                Api.request(
                    "/v1/attention/$pendingCancel/cancel", JSONObject()
                )
            } catch (error: ApiException) {
                if (error.status !in listOf(404, 410)) throw error
            }
            Store.remove("pending_cancel")
        }
        val raw = Store.get("pending_attention")
        if (raw.isBlank()) return
        val item = JSONObject(raw)
        // The age uses wall-clock time and must fall between 0 and 299 999 ms. A negative age or
        // one of 5 min or more is dropped unsent; a request created 120 000 ms ago is sent with
        // age_ms 120000.
        val age = System.currentTimeMillis() - item.getLong("created_at")
        if (age !in 0L..299_999L) {
            Store.remove("pending_attention")
            Store.log("ATTENTION_EXPIRED_UNSENT")
            return
        }
        Api.request("/v1/sessions/$sid/attention", JSONObject()
            .put("request_id", item.getString("id"))
            .put("age_ms", age))
        // The stored request is removed only if it is still the same one, so a new request saved
        // during the call is kept. A failed send leaves it stored for a retry.
        if (Store.get("pending_attention") == raw) {
            Store.remove("pending_attention")
        }
    }

    /**
     * Tapping opens MainActivity, and the action sends STOP, handled at the top of onStartCommand.
     * Request codes 0 and 1 keep the two PendingIntents apart. setOnlyAlertOnce keeps the
     * per-second updates from sounding again.
     */
    private fun ongoing(text: String): Notification {
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val stop = PendingIntent.getService(this, 1,
            Intent(this, MonitorService::class.java).setAction("STOP"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Notification.Builder(this, "monitor")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("同行守望 · 活动监测")
            .setContentText(text).setOngoing(true).setOnlyAlertOnce(true)
            .setContentIntent(open)
            .addAction(0, "停止自动监测", stop).build()
    }

    /**
     * Ids come from fixed numbers or string hashes; a hash equal to 1 is remapped to 1001 so it
     * cannot replace the foreground notification. Alerts go to the alerts channel unless another
     * is given, and dismiss on tap.
     */
    private fun notify(
        title: String, text: String, id: Int,
        channel: String = "alerts"
    ) {
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        notes().notify(if (id == 1) 1001 else id,
            Notification.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title).setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(open).setAutoCancel(true).build())
    }

    /**
     * Records the stop reason, and also an approval-wait stop when the service was active but
     * never began monitoring.
     */
    override fun onDestroy() {
        History.stop(historyKey, stopReason)
        if (!State.running && State.serviceActive) {
            History.event(
                "approval_wait_stopped", stopReason, key = historyKey
            )
        }
        // Clearing the flags first turns any queued tick or receiver call into a no-op before
        // callbacks are removed.
        State.serviceActive = false; State.running = false
        State.scanWorking = false; State.advertiseWorking = false
        unregisterReceiver(radioReceiver)
        handler.removeCallbacksAndMessages(null)
        ble.stop(); directDiscovery?.close(); directDiscovery = null
        DirectApi.stopHost()
        // Wrapped in try because removing updates may fail, for example after the location grant
        // is withdrawn.
        try { locations.removeUpdates(this) } catch (_: Exception) {}
        // shutdownNow tries to interrupt a sync in progress; that sync's finally still resets
        // busy.
        network.shutdownNow(); State.local = null
        State.assessments.clear()
        Store.put("was_monitoring", "no"); Store.log("MONITOR_STOPPED")
        stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy()
    }

    companion object {
        /**
         * Turns a provider name into the user-facing label used in location messages; unknown
         * providers get a generic label.
         */
        fun providerName(provider: String): String = when (provider) {
            LocationManager.GPS_PROVIDER -> "卫星 GPS"
            LocationManager.NETWORK_PROVIDER -> "网络辅助定位（Wi-Fi / 基站）"
            "fused" -> "系统融合定位"
            else -> "系统定位"
        }

        /**
         * Takes a Context instead of using the service, so it works without a running instance.
         * Creating an existing channel id again does not reset the importance the user chose.
         */
        fun createChannels(context: Context) {
            val notes = context.getSystemService(NotificationManager::class.java)
            // Low importance suits the ongoing notification that is refreshed every second.
            notes.createNotificationChannel(
                NotificationChannel(
                    "monitor", "活动持续监测", NotificationManager.IMPORTANCE_LOW
                )
            )
            notes.createNotificationChannel(
                NotificationChannel(
                    "alerts", "队伍异常提醒", NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    enableVibration(true)
                    description = "距离较远、联系中断和队员请求关注"
                }
            )
            notes.createNotificationChannel(
                NotificationChannel(
                    "advisory", "信号变化提示", NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    enableVibration(true)
                    // Advisories are silent apart from one 200 ms vibration with no initial delay.
                    setSound(null, null)
                    vibrationPattern = longArrayOf(0, 200)
                }
            )
        }
    }
}
