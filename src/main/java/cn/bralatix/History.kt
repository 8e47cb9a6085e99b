/*
 * Keeps a per-session activity history on top of a HistoryJournal. It turns team snapshots, local
 * actions, member assessments and confirmed server operations into journal calls keyed by mode,
 * server and session. init must run first because it assigns the journal. Every write and observe
 * passes through guarded, which reports failures in the public error text instead of throwing.
 * Member evidence merges State's assessment, Bluetooth, local-fix and remote-fix data.
 */
package cn.bralatix

import android.content.Context
import android.os.Build
import android.os.SystemClock
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object History {
    // Assigned in init().
    internal lateinit var journal: HistoryJournal

    /**
     * Empty after the last guarded action succeeded; otherwise it holds a user-facing message
     * naming the exception class. It is volatile so other threads read the latest value.
     */
    @Volatile
    var error: String = ""
        private set

    /**
     * Builds the journal in the app files directory with Store encryption, wall-clock time and
     * elapsed realtime, then recovers interrupted sessions. Any cached snapshot is replayed as an
     * import; if construction failed, that replay fails inside guarded and sets error.
     */
    fun init(context: Context) {
        guarded {
            journal = HistoryJournal(
                File(context.filesDir, "activity-history"),
                Store::encrypt,
                Store::decrypt,
                System::currentTimeMillis,
                SystemClock::elapsedRealtime
            )
            journal.recoverInterrupted()
        }
        State.snapshot?.let { observe(it, cachedImport = true) }
    }

    /**
     * Success resets error, so one good call clears an earlier failure. A failure while logging is
     * swallowed so reporting itself cannot throw.
     */
    private fun guarded(action: () -> Unit) {
        try {
            action()
            error = ""
        } catch (e: Exception) {
            error = "历史记录保存或读取失败，请导出已有记录并检查存储空间（${e.javaClass.simpleName}）"
            try {
                Store.log("HISTORY_FAILED ${e.javaClass.simpleName}")
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Null when no session is stored; mode defaults to "cloud" when unset.
     */
    fun currentKey(): String? = Store.get("session").takeIf { it.isNotBlank() }?.let {
        HistoryJournal.key(Store.get("mode", "cloud"), Store.get("server"), it)
    }

    /**
     * Falls back to the stored nickname and role "unknown" when the own id is not among the
     * snapshot members.
     */
    private fun context(snapshot: JSONObject): JSONObject {
        val members = snapshot.optJSONArray("members")?.objects().orEmpty()
        val me = members.find { it.optString("id") == State.myId() }
        return JSONObject()
            .put("history_id", currentKey())
            .put("team_id", Store.get("session"))
            .put("mode", Store.get("mode", "cloud"))
            .put("my_id", State.myId())
            .put("my_name", me?.optString("nickname") ?: Store.get("nickname"))
            .put("my_role", me?.optString("role") ?: "unknown")
    }

    fun observe(snapshot: JSONObject, cachedImport: Boolean = false) {
        // Without a session there is no key, so snapshots are dropped.
        if (currentKey() == null) return
        guarded { journal.observe(context(snapshot), snapshot, cachedImport) }
    }

    /**
     * The key defaults to the session current at call time. A null key records nothing, and null
     * details or dedupe strings become empty values.
     */
    fun event(type: String, title: String, source: String = "本机操作", details: JSONObject? = JSONObject(), key: String? = currentKey(), dedupeKey: String? = "", dedupeValue: String? = "") {
        key ?: return
        guarded { journal.event(key, type, title, source, details ?: JSONObject(), dedupeKey.orEmpty(), dedupeValue.orEmpty()) }
    }

    fun start(key: String?) { key?.let { guarded { journal.start(it) } } }
    /**
     * A summary is attached only for the current session, since State holds only that team's
     * members.
     */
    fun stop(key: String?, reason: String) { key?.let { guarded { journal.stop(it, reason, if (key == currentKey()) observationSummary() else JSONObject()) } } }
    fun closeCurrent(reason: String) { currentKey()?.let { guarded { journal.close(it, reason, observationSummary()) } } }
    fun checkpoint(type: String, title: String) { event(type, title, details = JSONObject().put("last_observations", observationSummary())) }

    fun assessment(key: String?, member: JSONObject, result: Assessment) {
        val id = member.getString("id")
        event("assessment", "${member.optString("nickname")} · ${result.title}", "本机判断", evidence(member, result), key, dedupeKey = "assessment:$id", dedupeValue = result.code)
    }

    private fun evidence(member: JSONObject, result: Assessment?): JSONObject {
        val id = member.getString("id")
        val details = JSONObject()
            .put("member_id", id)
            .put("nickname", member.optString("nickname"))
            .put("code", result?.code ?: "unknown")
            .put("explanation", result?.explanation ?: "未取得监测判断")
            .put("severity", result?.severity ?: 0)
            .put("message_age_ms", State.memberAge(member) ?: JSONObject.NULL)
        // org.json rejects non-finite doubles, so an infinite or NaN distance is left out rather
        // than failing the whole event.
        result?.distance?.takeIf { !it.isInfinite() && !it.isNaN() }?.let { details.put("distance_m", it) }
        State.ble[id]?.let {
            // The age is measured against elapsedRealtime, so the stored elapsed value must come
            // from the same clock.
            details.put("ble_rssi_dbm", it.rssi).put("ble_age_ms", SystemClock.elapsedRealtime() - it.elapsed)
        }
        State.local?.let {
            details.put("local_provider", it.provider)
                .put("local_accuracy_m", it.accuracy)
                .put("local_position_age_ms", it.fix().ageMs)
        }
        State.remoteFix(member)?.let { fix ->
            if (!fix.accuracy.isInfinite() && !fix.accuracy.isNaN()) {
                details.put("remote_accuracy_m", fix.accuracy).put("remote_position_age_ms", fix.ageMs)
            }
        }
        member.optJSONObject("location")?.let {
            details.put("remote_provider", it.optString("provider", "unknown"))
        }
        return details
    }

    private fun observationSummary() = JSONObject().put("members", JSONArray(
        State.members().filterNot { it.optString("id") == State.myId() }.map { evidence(it, State.assessments[it.getString("id")]) }
    ))

    fun confirmed(path: String, body: JSONObject?, key: String?) {
        val op = path.substringAfterLast('/')
        val title = when (op) {
            "attention" -> "关注请求已被接收"
            "cancel" -> "已取消关注请求"
            "ack" -> "已确认关注请求"
            "remind" -> "已提醒队员立即同步"
            "approve" -> "批准成员操作已完成"
            "remove" -> "移除成员操作已完成"
            "leave" -> "退出队伍已同步"
            "end" -> "结束活动操作已完成"
            "invites" -> "已更新邀请码"
            else -> return
        }
        val details = JSONObject()
        if (op in listOf("approve", "remove", "remind")) {
            val id = path.substringBeforeLast('/').substringAfterLast('/')
            // Nicknames come from State only for the current session; otherwise the generic label
            // is used.
            details.put("member_id", id).put("nickname", if (key == currentKey()) State.members().find { it.optString("id") == id }?.optString("nickname") ?: "成员" else "成员")
        }
        if (op in listOf("ack", "cancel")) details.put("request_id", path.substringBeforeLast('/').substringAfterLast('/'))
        if (op == "attention") details.put("request_id", body?.optString("request_id"))
        // Details are built first, but a null key records nothing.
        key ?: return
        guarded { journal.operation(key, op, title, details) }
    }

    /**
     * These reads are not guarded, so journal exceptions, including use before init, reach the
     * caller.
     */
    fun list() = journal.list()
    fun get(key: String) = journal.get(key)
    /**
     * Stamps the export with the device maker, model and Android release, then pretty-prints it
     * with two-space indentation.
     */
    fun export(key: String) = journal.export(key, "${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE}").toString(2)
}
