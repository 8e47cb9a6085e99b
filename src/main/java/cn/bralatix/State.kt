/*
 * Process-wide state that holds the latest team snapshot, BLE sightings, the local position,
 * assessments and status texts in volatile fields and concurrent maps. accept stores a server
 * response with the elapsed time at receipt and its round trip and persists it through Store,
 * while restore reloads it at startup. Server time, member ages and remote fix ages are then
 * extrapolated from SystemClock.elapsedRealtime since receipt.
 */
package cn.bralatix

import android.os.SystemClock
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object State {
    val ble = ConcurrentHashMap<String, BleSeen>()
    @Volatile var serviceActive = false
    @Volatile var running = false
    @Volatile var started = 0L
    @Volatile var snapshot: JSONObject? = null
    @Volatile var snapshotElapsed = 0L
    @Volatile var snapshotInitialAge = 0L
    @Volatile var lastSync = 0L
    @Volatile var clockOffset = 0L
    @Volatile var networkMessage = "尚未同步"
    @Volatile var bluetoothMessage = "尚未启动"
    @Volatile var locationMessage = "尚未启动"
    @Volatile var scanWorking = false
    @Volatile var advertiseWorking = false
    @Volatile var local: LocalPosition? = null
    val assessments = ConcurrentHashMap<String, Assessment>()

    fun restore() {
        snapshot = Store.secretGet("snapshot").takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }
        snapshotElapsed = SystemClock.elapsedRealtime()
        // Age of a restored snapshot is unknown, so mark it as far too old to trust
        snapshotInitialAge = Long.MAX_VALUE / 4
        clockOffset = Store.get("clock_offset", "0").toLongOrNull() ?: 0L
    }

    fun accept(json: JSONObject, roundTripMs: Long) {
        // Drops a response that would turn an already ended snapshot with the same id back into a
        // non-ended one.
        if (snapshot?.optString("id") == json.optString("id") && snapshot?.optString("status") == "ended" && json.optString("status") != "ended") return
        snapshot = json
        snapshotElapsed = SystemClock.elapsedRealtime()
        snapshotInitialAge = roundTripMs.coerceAtLeast(0)
        lastSync = snapshotElapsed
        // Example: a server_time of 1000, a local time of 900 and a 40 ms round trip give an
        // offset of 120.
        clockOffset = json.getLong("server_time") - System.currentTimeMillis() + roundTripMs / 2
        Store.put("clock_offset", clockOffset.toString())
        Store.secretPut("snapshot", json.toString())
        networkMessage = if (DirectApi.enabled()) DirectApi.channel else "已连接 HTTPS 队伍服务"
        History.observe(json)
    }

    fun myId() = Store.get("user_id")
    fun members(): List<JSONObject> = snapshot?.optJSONArray("members")?.let { arr -> (0 until arr.length()).map(arr::getJSONObject) } ?: emptyList()
    fun me(): JSONObject? = members().firstOrNull { it.optString("id") == myId() }
    fun leader() = me()?.optString("role") == "leader"
    /**
     * After a sync, this is server_time plus the time since receipt plus half the initial age;
     * before any sync, including just after restore, it is wall time plus the stored offset.
     */
    fun serverNow(): Long = if (lastSync > 0) (snapshot?.optLong("server_time") ?: System.currentTimeMillis()) + (SystemClock.elapsedRealtime()-snapshotElapsed).coerceAtLeast(0) + snapshotInitialAge/2 else System.currentTimeMillis()+clockOffset
    /**
     * Gives null for a restored snapshot, because its initial age is set far above one day.
     */
    fun memberAge(member: JSONObject): Long? = if (!member.isNull("last_seen_age_ms") && snapshotInitialAge <= 86_400_000) member.optLong("last_seen_age_ms") + snapshotInitialAge + (SystemClock.elapsedRealtime()-snapshotElapsed).coerceAtLeast(0) else null
    fun remoteFix(member: JSONObject): Fix? {
        val p = member.optJSONObject("location") ?: return null
        // For a restored snapshot this age is huge, so the 30 s window in Rules rejects the fix.
        return Fix(p.optDouble("latitude"), p.optDouble("longitude"), p.optDouble("accuracy_m"), p.optLong("age_ms") + snapshotInitialAge + (SystemClock.elapsedRealtime()-snapshotElapsed).coerceAtLeast(0))
    }
}
