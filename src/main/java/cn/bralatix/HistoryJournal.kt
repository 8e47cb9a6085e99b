/*
 * Keeps an on-disk journal per activity, stored as one JSON document per 64-hex key and passed
 * through the injected encode and decode functions. The observe method creates or updates the
 * document from a context and a projected snapshot. It compares the new snapshot with the
 * previously stored one and appends events for status, member and attention changes. The other
 * public methods append events and flip monitor or session flags. Each mutation follows the same
 * path: read the document (from a one-entry copy cache or from disk), change it, append events,
 * then save, which also refreshes the cache. Public methods are synchronized, so these steps never
 * interleave within one journal.
 */
package cn.bralatix

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.TimeZone
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps every element to a JSONObject; an empty array gives an empty list, and any non-object
 * element makes getJSONObject throw.
 */
internal fun JSONArray.objects() = (0 until length()).map(this::getJSONObject)

class HistoryJournal(
    private val directory: File,
    private val encode: (String) -> String = { it },
    private val decode: (String) -> String = { it },
    private val wall: () -> Long = System::currentTimeMillis,
    private val elapsed: () -> Long = { 0L },
) {
    // Holds a copy of the last successfully saved document for cachedKey; only save fills it, and
    // read hands out fresh copies so callers cannot alter it.
    private var cached: JSONObject? = null
    private var cachedKey = ""

    init {
        // Construction fails with IllegalStateException when the path is not a directory and
        // cannot be created.
        check(directory.isDirectory || directory.mkdirs()) { "无法创建历史记录目录" }
    }
    private fun file(key: String) = File(directory, "$key.history").also {
        // Keys must be exactly 64 lowercase hex characters, the shape key() produces; anything
        // else throws IllegalArgumentException before a path is used.
        require(key.matches(Regex("[0-9a-f]{64}")))
    }

    private fun read(key: String): JSONObject? {
        if (key == cachedKey && cached != null) return JSONObject(cached.toString())
        val item = file(key)
        if (!item.exists()) return null
        return JSONObject(decode(item.readText())).also {
            // A decoded file is rejected unless it is schema 1 and its history_id matches the key
            // it was loaded under.
            check(it.getInt("schema_version") == 1 && it.getString("history_id") == key) { "历史记录格式不正确" }
        }
    }

    // Writes to a pending file first, then atomically replaces the history file.
    private fun save(key: String, value: JSONObject) {
        val destination = file(key)
        val pending = File(directory, "$key.pending")
        try {
            FileOutputStream(pending).use {
                it.write(encode(value.toString()).toByteArray())
                // Syncing before the move makes the bytes durable before the rename exposes them
                // under the real name.
                it.fd.sync()
            }
            Files.move(
                pending.toPath(), destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING,
            )
            // The cache is updated only after the move succeeds, so a failed encode, write or move
            // leaves the previous cached copy in place.
            cachedKey = key
            cached = JSONObject(value.toString())
        } finally {
            // After a successful move the pending file no longer exists; this cleanup only matters
            // when an earlier step threw.
            if (pending.exists()) pending.delete()
        }
    }

    private fun append(
        value: JSONObject, type: String, title: String, source: String,
        details: JSONObject = JSONObject(),
    ) {
        // seq is the current event count plus one, so a document with 3 events gets seq 4.
        // getOffset returns milliseconds, so UTC+8 gives 28,800,000 / 60,000 = 480 minutes.
        // details is copied, so later edits by the caller do not change the event.
        val at = wall()
        value.getJSONArray("events").put(JSONObject()
            .put("seq", value.getJSONArray("events").length() + 1)
            .put("event_id", UUID.randomUUID().toString())
            .put("recorded_at_ms", at)
            .put("utc_offset_minutes", TimeZone.getDefault().getOffset(at) / 60_000)
            .put("elapsed_realtime_ms", elapsed())
            .put("type", type).put("title", title).put("source", source)
            .put("local_identity_id", value.optString("my_id"))
            .put("details", JSONObject(details.toString())))
        value.put("last_recorded_at_ms", at)
    }

    @Synchronized
    fun observe(context: JSONObject, rawSnapshot: JSONObject, cachedImport: Boolean = false): String {
        val key = context.getString("history_id")
        val existing = read(key)
        // A cache import never touches a history that already exists.
        if (cachedImport && existing != null) return key
        val snapshot = HistoryProjection.snapshot(rawSnapshot)
        // Once a history is recorded as ended, snapshots that do not also say ended are ignored.
        if (existing?.optString("team_status") == "ended" && snapshot.optString("status") != "ended") {
            return key
        }
        // A new history starts from a copy of the context with fresh bookkeeping fields and one
        // opening event, which is chosen by cachedImport.
        val value = existing ?: JSONObject(context.toString()).put("schema_version", 1)
            .put("first_recorded_at_ms", wall()).put("monitor_status", "never_started")
            .put("local_closed", false).put("events", JSONArray()).put("members", JSONArray())
            .put("dedupe", JSONObject()).also {
                append(it, if (cachedImport) "cache_imported" else "activity_observed",
                    if (cachedImport) "导入当前活动缓存；此前事件无法补录" else "本机开始记录此活动",
                    if (cachedImport) "缓存导入" else "同步观察")
            }
        val before = value.optJSONObject("observed")
        val identityChanged = value.optString("my_id") != context.getString("my_id")
        // An identical snapshot, an unchanged identity and an open session mean there is nothing
        // to record, so the method returns without saving.
        if (before?.toString() == snapshot.toString() && !identityChanged && !value.optBoolean("local_closed")) {
            return key
        }
        if (identityChanged || value.optBoolean("local_closed")) {
            append(value, "activity_rejoined", "本机重新进入此活动", "本机操作",
                JSONObject().put("new_actor_id", context.getString("my_id")))
            value.put("local_closed", false)
        }
        listOf("my_id", "my_name", "my_role").forEach { value.put(it, context.optString(it)) }
        val source = if (cachedImport) "缓存导入" else "同步观察"
        // Change events need an earlier snapshot and a live observation, so the first observation
        // and imports record none.
        if (before != null && !cachedImport &&
            before.optString("status") != snapshot.optString("status")) {
            append(value, "team_status",
                if (snapshot.optString("status") == "ended") "收到活动已结束状态" else "活动状态变化",
                source, JSONObject().put("from", before.optString("status"))
                    .put("to", snapshot.optString("status")))
        }
        val remembered = value.getJSONArray("members").objects()
            .associateBy { it.getString("id") }.toMutableMap()
        val prior = before?.optJSONArray("members")?.objects()?.associateBy { it.getString("id") }
            ?: emptyMap()
        snapshot.getJSONArray("members").objects().forEach { member ->
            val id = member.getString("id")
            val earlier = prior[id]
            if (before != null && !cachedImport && earlier?.toString() != member.toString()) {
                val status = member.getString("status")
                // A member not in the previous snapshot gets the first-seen label, an unchanged
                // status means other fields changed, and otherwise the new status is named through
                // membership().
                val change = when {
                    earlier == null -> "首次观察到成员"
                    earlier.optString("status") == status -> "成员信息更新"
                    else -> membership(status)
                }
                append(value, "member_status", "${member.getString("nickname")} · $change", source,
                    JSONObject().put("member_id", id).put("nickname", member.getString("nickname"))
                        .put("from", earlier?.optString("status") ?: "unobserved").put("to", status))
            }
            remembered[id] = member
            if (member.optString("role") == "leader") value.put("leader_name", member.optString("nickname"))
            if (id == context.getString("my_id")) value.put("membership_status", member.getString("status"))
        }
        val oldAttention = before?.optJSONArray("attention")?.objects()
            ?.associateBy { it.getString("id") } ?: emptyMap()
        // An attention item produces an event when it is new or its status differs from the
        // previous snapshot; the sender's nickname comes from remembered members, with a fallback
        // label.
        if (before != null && !cachedImport) snapshot.getJSONArray("attention").objects().forEach { item ->
            if (oldAttention[item.getString("id")]?.optString("status") != item.getString("status")) {
                val sender = remembered[item.optString("sender")]?.optString("nickname") ?: "队员"
                append(value, "attention_status",
                    "$sender · 关注请求${attention(item.getString("status"))}", source, item)
            }
        }
        // threshold_m falls back to 200 when the snapshot lacks it; the snapshot is stored as
        // observed, to be compared against on the next call.
        value.put("name", snapshot.optString("name")).put("team_status", snapshot.optString("status"))
            .put("threshold_m", snapshot.optInt("threshold_m", 200))
            .put("members", JSONArray(remembered.values.toList())).put("observed", snapshot)
        save(key, value)
        return key
    }

    @Synchronized
    fun event(
        key: String, type: String, title: String, source: String,
        details: JSONObject = JSONObject(), dedupeKey: String = "", dedupeValue: String = "",
    ) {
        // Fails with IllegalStateException when no history exists for the key.
        val value = read(key) ?: error("尚未建立活动历史")
        val dedupe = value.getJSONObject("dedupe")
        // Suppresses repeats: if "x" is stored as "a", an event with "x"/"a" is dropped, while
        // "x"/"b" is recorded and replaces the stored value.
        if (dedupeKey.isNotBlank() && dedupe.has(dedupeKey) &&
            dedupe.getString(dedupeKey) == dedupeValue) {
            return
        }
        if (dedupeKey.isNotBlank()) dedupe.put(dedupeKey, dedupeValue)
        append(value, type, title, source, details)
        save(key, value)
    }

    @Synchronized
    fun start(key: String) {
        val value = read(key) ?: error("尚未建立活动历史")
        // Starting an already running monitor records nothing; a real start clears dedupe, so
        // suppression only lasts one monitoring run.
        if (value.optString("monitor_status") == "running") return
        value.put("monitor_status", "running").put("dedupe", JSONObject())
        append(value, "monitor_started", "开始监测", "本机状态")
        save(key, value)
    }

    @Synchronized
    fun operation(key: String, operation: String, title: String, details: JSONObject) {
        val value = read(key) ?: error("尚未建立活动历史")
        // Only leave and end change stored state; every operation is appended as an operation_
        // event.
        if (operation == "leave") value.put("membership_status", "left")
        if (operation == "end") value.put("team_status", "ended")
        append(value, "operation_$operation", title, "本机操作已确认", details)
        save(key, value)
    }

    @Synchronized
    fun stop(key: String, reason: String, summary: JSONObject = JSONObject()) {
        // Missing histories and monitors that are not running are ignored silently.
        val value = read(key) ?: return
        if (value.optString("monitor_status") != "running") return
        value.put("monitor_status", "stopped")
        append(value, "monitor_stopped", "停止监测", "本机状态",
            JSONObject().put("reason", reason).put("last_observations", summary))
        save(key, value)
    }

    @Synchronized
    fun close(key: String, reason: String, summary: JSONObject = JSONObject()) {
        // Stopping first puts the stop event before the close event; the document is then re-read
        // because stop may have saved it.
        stop(key, reason, summary)
        val value = read(key) ?: return
        if (value.optBoolean("local_closed")) return
        value.put("local_closed", true)
        append(value, "local_session_closed", "本机关闭活动会话，历史已保留", "本机操作",
            JSONObject().put("reason", reason))
        save(key, value)
    }

    @Synchronized
    fun recoverInterrupted() {
        keys().forEach { key ->
            val value = read(key) ?: return@forEach
            // A history still running when this runs had no recorded stop, so it is marked
            // interrupted with an explanatory event.
            if (value.optString("monitor_status") != "running") return@forEach
            value.put("monitor_status", "interrupted")
            append(value, "monitor_interrupted", "发现上次监测未正常结束", "启动检查",
                JSONObject().put("note", "本条时间为重新打开应用时的发现时间，实际中断时间未知。"))
            save(key, value)
        }
    }

    @Synchronized
    fun keys() = directory.listFiles().orEmpty()
        .filter { it.isFile && it.name.matches(Regex("[0-9a-f]{64}\\.history")) }
        .map { it.nameWithoutExtension }
    @Synchronized
    fun get(key: String) = read(key) ?: error("历史记录不存在")
    @Synchronized
    fun list(): List<JSONObject> = keys().map { key ->
        get(key).let {
            // The summary is a copy with an event count instead of the bulky events, dedupe and
            // observed fields, sorted newest activity first.
            JSONObject(it.toString()).apply {
                put("event_count", it.getJSONArray("events").length())
                remove("events"); remove("dedupe"); remove("observed")
            }
        }
    }.sortedByDescending { it.getLong("last_recorded_at_ms") }

    @Synchronized
    fun export(key: String?, device: String) = JSONObject()
        .put("format", "BralaTix.LocalHistory").put("schema_version", 1)
        .put("app_version", "0.3.0").put("exported_at_ms", wall()).put("device", device)
        .put("scope", "本设备观察与操作记录；时间来自设备时钟；不是全队完整记录或防篡改审计凭证。")
        .put("activities", JSONArray((if (key == null) keys() else listOf(key)).map { item ->
            get(item).also { it.remove("dedupe") }
        }))

    companion object {
        // In direct mode the server is left out of the hashed text, so the same sid gives the same
        // key on any server. "and 255" keeps negative bytes as two hex digits.
        fun key(mode: String, server: String, sid: String) =
            MessageDigest.getInstance("SHA-256")
                .digest("$mode|${if (mode == "direct") "" else server}|$sid".toByteArray())
                .joinToString("") { "%02x".format(it.toInt() and 255) }
        fun membership(value: String) = when (value) {
            "pending" -> "申请加入"; "active" -> "已批准加入"
            "left" -> "已退出"; "removed" -> "已移除"; else -> value
        }
        // Any status not listed, including unknown ones, gets the last label.
        fun attention(value: String) = when (value) {
            "sent" -> "已接收"; "delivered" -> "已送达"
            "acknowledged" -> "已确认"; "canceled" -> "已取消"; else -> "已过期"
        }
        // The checks run in priority order: ended beats left or removed, then closed session, then
        // monitor state, then pending membership.
        fun status(value: JSONObject): String = when {
            value.optString("team_status") == "ended" -> "活动已结束"
            value.optString("membership_status") in listOf("left", "removed") ->
                membership(value.optString("membership_status"))
            value.optBoolean("local_closed") -> "本机已关闭会话"
            value.optString("monitor_status") == "running" -> "监测中"
            value.optString("monitor_status") == "interrupted" -> "监测异常中断"
            value.optString("monitor_status") == "stopped" -> "已停止监测"
            value.optString("membership_status") == "pending" -> "等待批准"
            else -> "未开始监测"
        }
    }
}
