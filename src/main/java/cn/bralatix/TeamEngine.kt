/*
 * Runs one team session whose whole state lives in the `room` JSON object: members, invite,
 * session key pair, attention requests and sync reminders. `receive` opens an encrypted envelope,
 * checks its sequence number, then either admits a joiner or hands the decrypted body to `route`,
 * and seals the answer with the same key. `route` checks the caller's status, leader rights and
 * room state before changing members, attention requests, reminders or telemetry. `snapshot`
 * builds a per-viewer view of that state. Stored expiries use the wall clock `now`, while
 * in-memory ages use the monotonic `elapsed`; every public entry point is synchronized on the
 * instance.
 */
package cn.bralatix

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * `now` is only compared with timestamps stored in `room`, and `elapsed` only with values held in
 * the in-memory maps below.
 */
class TeamEngine(
    val room: JSONObject,
    private val now: () -> Long,
    private val elapsed: () -> Long
) {
    /**
     * Holds the `elapsed()` reading of each member's last accepted telemetry, which feeds
     * `last_seen_age_ms`.
     */
    private val received = mutableMapOf<String, Long>()
    /**
     * Holds the `elapsed()` reading taken when a member's stored location was accepted; `snapshot`
     * shows a location only if an entry exists here.
     */
    private val positionReceived = mutableMapOf<String, Long>()
    /**
     * Holds the last accepted `sample_id` per member, so a resent sample is ignored.
     */
    private val seenSamples = mutableMapOf<String, String>()
    private val joinAttempts = JoinAttemptGate(elapsed)

    /**
     * A fresh engine has an empty `positionReceived`, so a loaded location could never have its
     * age rebased and is dropped instead.
     */
    init {
        // Live location and health are dropped whenever a room is loaded.
        for (member in members()) {
            member.remove("location")
            member.remove("health")
        }
        val invite = room.optString("invite")
        // An invite that `InvitationCode.valid` rejects is replaced and gets a new 15-minute
        // expiry.
        if (!InvitationCode.valid(invite)) {
            room.put("invite", InvitationCode.generate())
                .put("invite_expires", now() + 15 * 60_000L)
        }
    }

    val sid: String
        get() = room.getString("id")
    val leader: String
        get() = room.getString("leader")

    /**
     * Returns the live objects inside `room`, so writes to them change the session state directly.
     */
    private fun members(): List<JSONObject> =
        room.getJSONArray("members").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * Unknown ids fail with 403, which is how `route` and `snapshot` reject callers who are not in
     * the room.
     */
    private fun member(id: String): JSONObject =
        members().firstOrNull { it.getString("id") == id }
            ?: throw ApiException(403, "成员身份无效")

    @Synchronized
    fun info(): JSONObject = JSONObject().put("v", 2).put("id", sid).put("name", room.getString("name"))
        .put("leader_name", member(leader).getString("nickname"))
        .put("public_key", room.getString("public_key"))
        .put("tag", DirectCrypto.hex(DirectCrypto.tag(sid)))
        .put("status", room.getString("status"))

    @Synchronized
    fun receive(envelope: JSONObject, endpoints: JSONArray = JSONArray()): JSONObject {
        // Failures before the `try` below propagate as exceptions and produce no sealed response.
        require(envelope.getString("sid") == sid)
        val uid = envelope.getString("uid")
        // Called only for validation: a malformed uid throws here.
        UUID.fromString(uid)
        val seq = envelope.getLong("seq")
        require(seq > 0)
        val op = envelope.getString("op")
        require(op.length <= 256 && envelope.optString("pub").length <= 1024)
        val existing = members().firstOrNull { it.getString("id") == uid }
        val isJoin = op == "join"
        // The join limit is charged before the expiry and key checks, so failed joins also use up
        // attempts.
        if (isJoin && !joinAttempts.take()) {
            throw ApiException(429, "加入尝试较多，请一分钟后重试")
        }
        val key: ByteArray
        if (isJoin) {
            if (room.getLong("invite_expires") <= now()) {
                throw ApiException(410, "邀请码已过期，请重新搜索并输入新码")
            }
            // Rejoining with an existing id requires the same public key as before.
            require(existing == null || existing.optString("public_key") == envelope.getString("pub"))
            // The current invite code is part of the key derivation, so a joiner holding an old
            // code derives a different key after rotation.
            key = DirectCrypto.joinKey(
                room.getString("private_key"),
                envelope.getString("pub"),
                room.getString("invite"),
                sid
            )
        } else {
            key = DirectCrypto.un64(member(uid).getString("key"))
        }
        val body = DirectCrypto.open(key, envelope, "request")
        // The sequence must be strictly greater than the stored `request_seq`: with 7 stored, seq
        // 7 gives 409 and seq 8 passes. A first-time joiner has no record and passes with any
        // positive seq.
        if (seq <= (existing?.optLong("request_seq", 0L) ?: 0L)) {
            throw ApiException(409, "请求序号已使用，请重试")
        }
        // Handler failures become an error object that is still sealed; a failed `require` maps to
        // status 400.
        val result = try {
            if (isJoin) {
                require(room.getString("status") == "active" && now() < room.getLong("expires_at")) {
                    "活动已结束"
                }
                // A repeated join reuses the existing member and hands back the same member key.
                val m = existing ?: run {
                    // The cap of 20 counts members in every status, including left and removed.
                    require(members().size < 20) { "申请人数已达上限" }
                    newMember(uid, checkedName(body.getString("nickname")), "member", "pending")
                        .put("public_key", envelope.getString("pub"))
                        .also { room.getJSONArray("members").put(it) }
                }
                require(m.getString("status") in listOf("active", "pending")) { "申请已移除，请退出后重新加入" }
                // The member key travels inside a response sealed with the join key; every later
                // request from this member is opened with it.
                JSONObject().put("key", m.getString("key"))
                    .put("snapshot", snapshot(uid))
            } else {
                route(uid, op, body)
            }
        } catch (e: Exception) {
            JSONObject().put("error", e.message ?: "请求无效")
                .put("status", if (e is ApiException) e.status else 400)
        }
        // The sequence is recorded even when the handler returned an error. A new joiner is found
        // because it was just inserted; a join rejected before insertion records nothing.
        members().firstOrNull { it.getString("id") == uid }?.put("request_seq", seq)
        val response = result.put("_endpoints", endpoints)
        return DirectCrypto.seal(key, envelope, response, "response")
    }

    @Synchronized
    fun route(uid: String, path: String, body: JSONObject = JSONObject()): JSONObject {
        val me = member(uid)
        // The operation is the last path segment, and target ids are the segment before it, as in
        // `members/abc/approve`.
        val op = path.substringAfterLast('/')
        val isLeader = uid == leader
        // Snapshots are served to members in any status, so left or removed members still see
        // their own entry.
        if (op == "snapshot") {
            return snapshot(uid)
        }
        if (me.getString("status") !in listOf("pending", "active")) {
            throw ApiException(403, "已退出或被移除")
        }
        if (op == "leave") {
            // The leader cannot leave; the session ends only through `end`.
            require(!isLeader)
            me.put("status", "left").remove("location")
            return JSONObject().put("ok", true)
        }
        // `end` is checked before the active and expiry checks, so it also works on an expired
        // room.
        if (op == "end") {
            requireLeader(isLeader)
            room.put("status", "ended")
            members().forEach { it.remove("location") }
            return JSONObject().put("ok", true)
        }
        // Every operation below needs an active, unexpired room and an approved caller; pending
        // members stop here.
        require(room.getString("status") == "active" && now() < room.getLong("expires_at")) { "活动已结束" }
        require(me.getString("status") == "active") { "等待领队批准" }
        when (op) {
            "remind" -> {
                requireLeader(isLeader)
                val targetId = path.substringBeforeLast('/').substringAfterLast('/')
                val target = member(targetId)
                require(
                    target.getString("id") != this.leader &&
                        target.getString("status") == "active"
                ) { "只能提醒已批准的队员" }
                val array = room.optJSONArray("sync_reminders") ?: JSONArray().also {
                    room.put("sync_reminders", it)
                }
                // At most 30 reminders are kept, dropping the oldest first; they expire 2 minutes
                // after creation.
                while (array.length() >= 30) {
                    array.remove(0)
                }
                val id = UUID.randomUUID().toString()
                array.put(
                    JSONObject()
                        .put("id", id)
                        .put("member", targetId)
                        .put("created", now())
                        .put("expires", now() + 120_000L)
                        .put("status", "sent")
                )
                return JSONObject().put("id", id).put("status", "sent")
            }

            "attention" -> {
                require(!isLeader)
                val id = body.getString("request_id")
                UUID.fromString(id)
                val age = body.getLong("age_ms")
                // The reported age backdates the request: with age 10,000, `created` is now minus
                // 10 s and `expires` is now plus 290 s.
                require(age in 0 until 300_000)
                val a = room.getJSONArray("attention")
                // A repeated request id is ignored but still answered with ok, so retries are
                // idempotent.
                if (!(0 until a.length()).any { a.getJSONObject(it).getString("id") == id }) {
                    while (a.length() >= 30) a.remove(0)
                    a.put(JSONObject().put("id", id).put("sender", uid).put("status", "sent").put("created", now() - age).put("expires", now() - age + 300_000))
                }
            }

            "telemetry" -> {
                val s = body.getLong("seq")
                // Telemetry has its own sequence, separate from `request_seq`, and a missing value
                // counts as 0.
                require(s > me.optLong("seq")) { "过期状态" }
                val health = body.optJSONObject("health") ?: JSONObject()
                require(health.toString().length <= 1024)
                val p = body.optJSONObject("location")
                if (p != null) {
                    // NaN coordinates fail the range checks; accuracy must be finite and in (0,
                    // 10,000], and age at most 30 s.
                    require(
                        p.getDouble("latitude") in -90.0..90.0 &&
                            p.getDouble("longitude") in -180.0..180.0 &&
                            p.getDouble("accuracy_m").isFinite() &&
                            p.getDouble("accuracy_m") > 0.0 &&
                            p.getDouble("accuracy_m") <= 10_000.0 &&
                            p.getLong("age_ms") in 0..30_000 &&
                            p.getString("sample_id").length <= 64 &&
                            p.optString("provider", "unknown").length <= 32
                    )
                    // Gives the `elapsed` instant when the stored sample was taken;
                    // `Long.MIN_VALUE` lets the first sample through.
                    val lastCaptured = me.optJSONObject("location")?.let {
                        (positionReceived[uid] ?: 0L) - it.getLong("age_ms")
                    } ?: Long.MIN_VALUE
                    val captured = elapsed() - p.getLong("age_ms")
                    // Example: a stored sample received at 50,000 with age 2,000 was captured at
                    // 48,000, so a new one arriving at 55,000 with age 8,000 (captured 47,000) is
                    // rejected as older.
                    if (seenSamples[uid] != p.getString("sample_id") && captured > lastCaptured) {
                        val clean = JSONObject()
                        // Only the listed fields are copied, so extra client fields are never
                        // stored.
                        listOf("latitude", "longitude", "accuracy_m", "age_ms", "sample_id", "captured_at", "provider")
                            .forEach { if (p.has(it)) clean.put(it, p.get(it)) }
                        me.put("location", clean)
                        positionReceived[uid] = elapsed()
                        seenSamples[uid] = p.getString("sample_id")
                    }
                } else {
                    // Sending telemetry without a location clears the stored one.
                    me.remove("location")
                    positionReceived.remove(uid)
                }
                // Sequence and health are updated even when the location sample was rejected.
                me.put("seq", s).put("health", health)
                received[uid] = elapsed()
            }

            "invites" -> {
                requireLeader(isLeader)
                // After rotation, only the new code derives join keys.
                room.put("invite", InvitationCode.generate(room.getString("invite")))
                    .put("invite_expires", now() + 15 * 60_000L)
                return JSONObject().put("code", room.getString("invite"))
            }

            "cancel", "delivered", "ack" -> {
                val id = path.substringBeforeLast('/').substringAfterLast('/')
                val a = room.getJSONArray("attention")
                val e = (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.getString("id") == id } ?: throw ApiException(404, "请求不存在")
                if (op == "cancel") {
                    require(e.getString("sender") == uid)
                } else {
                    requireLeader(isLeader)
                }
                // Only open, unexpired requests change status; anything else still returns ok
                // unchanged.
                if (e.getString("status") in listOf("sent", "delivered") && e.getLong("expires") > now()) {
                    e.put("status", if (op == "ack") "acknowledged" else if (op == "cancel") "canceled" else "delivered")
                }
            }

            "remove", "approve" -> {
                requireLeader(isLeader)
                val target = member(path.substringBeforeLast('/').substringAfterLast('/'))
                require(target.getString("id") != this.leader)
                if (op == "approve") {
                    require(target.getString("status") in listOf("pending", "active"))
                    if (target.getString("status") != "active") {
                        // The limit of 10 counts the leader and applies only when promoting, not
                        // when re-approving an active member.
                        require(members().count { it.getString("status") == "active" } < 10) { "验证版最多 10 人" }
                    }
                    target.put("status", "active")
                } else {
                    // Removal applies to any non-leader status, including members who already
                    // left.
                    target.put("status", "removed").remove("location")
                }
            }

            else -> throw ApiException(404, "不支持的操作")
        }
        return JSONObject().put("ok", true)
    }

    private fun requireLeader(leader: Boolean) {
        if (!leader) throw ApiException(403, "仅领队可操作")
    }

    @Synchronized
    fun snapshot(uid: String): JSONObject {
        val me = member(uid)
        // Reading a snapshot ends an expired room as a side effect.
        if (now() >= room.getLong("expires_at")) {
            room.put("status", "ended")
        }
        val active = me.getString("status") == "active" && room.getString("status") == "active"
        val arr = JSONArray()
        // The viewer always sees itself; when active, the leader sees everyone and other members
        // see only the leader.
        members().filter { it.getString("id") == uid || (active && (uid == leader || it.getString("id") == leader)) }.forEach { m ->
            val id = m.getString("id")
            val o =
                JSONObject().put("id", id).put("nickname", m.getString("nickname")).put("role", m.getString("role")).put("status", m.getString("status")).put("seq", m.optLong("seq"))
                    .put("last_seen_age_ms", received[id]?.let { elapsed() - it } ?: JSONObject.NULL)
            // Seeds, health and location appear only when both viewer and member are active.
            if (active && m.getString("status") == "active") {
                o.put("ble_seed", m.getString("ble_seed")).put("health", m.optJSONObject("health"))
                m.optJSONObject("location")?.let {
                    positionReceived[id]?.let { t ->
                        o.put("location", JSONObject(it.toString()).put("age_ms", it.getLong("age_ms") + elapsed() - t))
                    }
                }
            }
            arr.put(o)
        }
        val events = JSONArray()
        if (active) {
            val a = room.getJSONArray("attention")
            (0 until a.length()).map { a.getJSONObject(it) }.forEach {
                // Expiry is written back into `room` on read, after which the request can no
                // longer be acknowledged.
                if (now() >= it.getLong("expires") && it.getString("status") in listOf("sent", "delivered")) it.put("status", "expired")
                // Copies are returned so callers cannot modify stored requests.
                if (uid == leader || it.getString("sender") == uid) events.put(JSONObject(it.toString()))
            }
        }
        val reminders = JSONArray()
        if (active) {
            (room.optJSONArray("sync_reminders") ?: JSONArray()).let { a ->
                (0 until a.length()).map { a.getJSONObject(it) }.forEach {
                    // Expired reminders are left out of the result, not marked or removed.
                    if (now() < it.optLong("expires", 0) &&
                        (uid == leader || it.optString("member") == uid)
                    ) {
                        reminders.put(JSONObject(it.toString()))
                    }
                }
            }
        }
        return JSONObject().put("id", sid).put("name", room.getString("name")).put("status", room.getString("status")).put("server_time", now())
            .put("expires_at", room.getLong("expires_at")).put("threshold_m", room.getInt("threshold_m")).put("members", arr).put("attention", events)
            .put("sync_reminders", reminders)
    }

    companion object {
        /**
         * The length is checked after trimming but control characters in the untrimmed input: `"
         * Al\n"` trims to `"Al"` yet is rejected.
         */
        fun checkedName(s: String) = s.trim().also { n -> require(n.length in 1..32 && s.none { it.isISOControl() }) { "名称需要 1～32 个字符" } }

        /**
         * Each member gets a random 32-byte BLE seed and a random 32-byte request key, with both
         * sequences at zero.
         */
        private fun newMember(uid: String, name: String, role: String, status: String) = JSONObject().put("id", uid).put("nickname", name).put("role", role).put("status", status)
            .put("ble_seed", DirectCrypto.hex(DirectCrypto.bytes(32))).put("key", DirectCrypto.b64(DirectCrypto.bytes(32))).put("seq", 0).put("request_seq", 0)

        fun create(uid: String, name: String, nick: String, threshold: Int, now: () -> Long, elapsed: () -> Long): TeamEngine {
            // The threshold must be 100 to 2000, and the session expires after 43,200,000 ms (12
            // hours).
            require(threshold in 100..2000)
            // From how `receive` and `info` use these values, the first element is the private key
            // and the second the public key.
            val sessionKeys = DirectCrypto.pair()
            return TeamEngine(
            JSONObject().put("id", UUID.randomUUID().toString()).put("leader", uid).put("name", checkedName(name)).put("threshold_m", threshold).put("expires_at", now() + 43_200_000)
                .put("status", "active").put("invite", InvitationCode.generate()).put("invite_expires", now() + 15 * 60_000L).put("private_key", sessionKeys.first).put("public_key", sessionKeys.second)
                .put("attention", JSONArray()).put("sync_reminders", JSONArray())
                .put(
                    "members",
                    JSONArray().put(newMember(uid, checkedName(nick), "leader", "active"))
                ), now, elapsed
            )
        }
    }
}
