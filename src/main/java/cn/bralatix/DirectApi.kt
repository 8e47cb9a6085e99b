/*
 * Runs a direct team session in which one phone leads and the others join as members. On the
 * leader, a TeamEngine is built lazily from the secret "direct_room" entry, served through LAN and
 * Bluetooth GATT hosts, and saved after every change. A member seals each request with the key it
 * got from join, and send delivers it over up to three Wi-Fi endpoints before falling back to
 * Bluetooth. Role, session and leader address are kept in Store, so create or join must run before
 * request. The object monitor serializes engine access, and two separate locks guard the LAN
 * lifecycle and member traffic.
 */
package cn.bralatix

import android.app.Application
import android.os.SystemClock
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object DirectApi {
    lateinit var context: Application
        private set
    /**
     * Guards creating and closing lan apart from the object monitor, so a slow LAN start does not
     * block engine, receive or request.
     */
    private val lanLifecycle = Any()
    /**
     * Sends member requests one at a time, so sequence numbers, sends and endpoint updates do not
     * interleave.
     */
    private val memberRequests = Any()
    /**
     * Read from other threads without a lock; inboundElapsed is the elapsedRealtime of the last
     * envelope received (0 means none), and endingUntil marks 30 s after an end request.
     */
    @Volatile var channel = "尚未建立直连"; @Volatile var inboundElapsed = 0L; @Volatile var endingUntil = 0L
    private var host: TeamEngine? = null; private var lan: LanHost? = null; private var gatt: GattHost? = null

    fun init(application: Application) { context = application }
    fun enabled() = Store.get("mode") == "direct"
    fun isHost() = enabled() && Store.get("direct_role") == "leader"

    /**
     * Restores the engine from the stored room on first use; parsing throws if that entry is not
     * valid JSON. The room is saved at once and its invite is published to Store.
     */
    @Synchronized private fun engine(): TeamEngine {
        if (host == null) {
            host = TeamEngine(
                JSONObject(Store.secretGet("direct_room")), { System.currentTimeMillis() }
            ) { SystemClock.elapsedRealtime() }
            persist(); Store.put("invite", host!!.room.getString("invite"))
        }
        return host!!
    }
    @Synchronized private fun persist() {
        host?.let { Store.secretPut("direct_room", it.room.toString(), true) }
    }

    /**
     * Makes this phone the leader of a new room under a fresh user id, drops any server token and
     * records the session, so the next request routes locally.
     */
    @Synchronized fun create(name: String, nick: String, threshold: Int) {
        val uid = UUID.randomUUID().toString()
        val engine = TeamEngine.create(
            uid, name, nick, threshold, { System.currentTimeMillis() },
        ) { SystemClock.elapsedRealtime() }
        Store.put("mode", "direct"); Store.put("direct_role", "leader")
        Store.put("user_id", uid); Store.remove("token"); host = engine; persist()
        Store.put("session", engine.sid); Store.put("nickname", nick)
        Store.put("invite", engine.room.getString("invite"))
        State.accept(engine.snapshot(uid), 0)
        channel = "领队手机管理队伍"
        Store.put("monitor_requested", engine.sid)
        History.event("team_created", "领队创建队伍")
    }

    /**
     * Checks the nickname, gets the team info (cached, or fetched over LAN or GATT), checks its
     * version and tag, then derives a join key from a fresh key pair, the leader's public key, the
     * code and the session id. Store is written only after the reply passes checked, so a failed
     * join leaves the earlier state in place.
     */
    @Synchronized fun join(team: NearbyTeam, nick: String, code: String) {
        TeamEngine.checkedName(nick); val clean = InvitationCode.normalize(code)
        val info = team.info ?: NearbyInfo.read(
            !team.host.isBlank(), !team.address.isBlank(),
            { Wire.call(context, team.host, team.port, JSONObject().put("op", "info")) },
            { GattClient.exchange(context, team.address, null) }
        )
        require(info.getInt("v") == 2 && info.getString("tag") == team.key)
        val sid = info.getString("id"); val uid = UUID.randomUUID().toString()
        val memberKeys = DirectCrypto.pair()
        val key = DirectCrypto.joinKey(memberKeys.first, info.getString("public_key"), clean, sid)
        val header = DirectCrypto.header(sid, uid, Store.nextSeq(), "join", memberKeys.second)
        val response = send(
            team.address, team.host, team.port, info,
            DirectCrypto.seal(key, header, JSONObject().put("nickname", nick), "request")
        )
        val result = checked(DirectCrypto.reply(key, header, response))
        // Endpoints reported by the leader replace those in the advert, so later sends try them
        // first.
        result.optJSONArray("_endpoints")?.let { info.put("endpoints", it) }
        Store.put("mode", "direct"); Store.put("direct_role", "member"); Store.put("user_id", uid)
        Store.remove("token"); Store.put("session", sid); Store.put("nickname", nick)
        Store.put("leader_address", team.address); Store.put("leader_host", team.host)
        Store.put("leader_port", team.port.toString())
        Store.secretPut("leader_info", info.toString())
        Store.secretPut("direct_key", result.getString("key"))
        State.accept(result.getJSONObject("snapshot"), 0)
        Store.put("monitor_requested", sid)
        History.event("join_requested", "已向领队申请加入队伍")
    }

    /**
     * Adds the live LAN endpoints to the room info, or an empty array when no LAN host is running.
     */
    fun publicInfo(): JSONObject = engine().info().put("endpoints", lan?.endpoints() ?: JSONArray())
    /**
     * Serves envelopes from both hosts and saves the room after each one, so accepted changes
     * survive a restart.
     */
    @Synchronized internal fun receive(envelope: JSONObject): JSONObject {
        val value = engine().receive(envelope, lan?.endpoints() ?: JSONArray()); persist()
        History.observe(engine().snapshot(State.myId()))
        inboundElapsed = SystemClock.elapsedRealtime(); return value
    }

    /**
     * Does nothing on a member. The engine is built before any listener starts, and every failure
     * is caught and shown as a network message rather than thrown to the caller.
     */
    fun startHost() {
        if (!isHost()) return
        try {
            engine()
            synchronized(lanLifecycle) {
                if (lan == null) {
                    val candidate = LanHost(context, { publicInfo() }) { receive(it) }
                    try {
                        // The listener is keyed by the hex form of the session's tag.
                        candidate.start(DirectCrypto.hex(DirectCrypto.tag(Store.get("session"))))
                        lan = candidate
                    } catch (error: Exception) {
                        // Release the partially started host before rethrowing.
                        candidate.close()
                        throw error
                    }
                }
            }
            channel = "领队手机 · 蓝牙 / 同一 Wi-Fi 接收中"
            Store.log("HOST_READY lan=${lanReady()}")
        } catch (error: Exception) {
            State.networkMessage = "领队局域网服务启动失败；可通过蓝牙继续尝试"
            Store.log("HOST_START_FAILED ${error.javaClass.simpleName}")
        }
    }
    fun gattReady() = gatt?.ready == true
    /**
     * Skipped unless this phone leads, no GATT host exists and Bluetooth is READY. If setup
     * throws, gatt stays null, so a later call can retry.
     */
    fun startBluetoothHost() {
        if (!isHost() || gatt != null ||
            BluetoothReadiness.read(context) != BluetoothReadiness.Status.READY) return
        try { gatt = GattHost(context, { publicInfo() }) { receive(it) }.also(GattHost::start) }
        catch (_: Exception) { State.bluetoothMessage = "蓝牙建队服务不可用，可尝试同一 Wi-Fi 加入" }
    }
    fun stopBluetoothHost() { gatt?.close(); gatt = null }
    fun prepareInvitation() { if (isHost()) engine() }
    /**
     * True only when the LAN host is bound to a positive port.
     */
    fun lanReady() = (lan?.port ?: 0) > 0
    /**
     * Any malformed endpoint makes the whole list empty instead of throwing.
     */
    fun localAddresses() = try {
        lan?.endpoints()?.let { endpoints ->
            (0 until endpoints.length()).map {
                LanEndpoint(
                    endpoints.getJSONObject(it).getString("host"),
                    endpoints.getJSONObject(it).getInt("port")
                ).toString()
            }
        } ?: emptyList()
    } catch (_: Exception) { emptyList() }
    /**
     * Stops Bluetooth, then LAN under its lock; the engine stays cached until reset.
     */
    fun stopHost() {
        stopBluetoothHost()
        synchronized(lanLifecycle) { lan?.close(); lan = null }
        inboundElapsed = 0
    }
    /**
     * Clears only the cached engine and the status fields; hosts and stored values are left as
     * they are.
     */
    @Synchronized fun reset() { host = null; channel = "尚未建立直连"; inboundElapsed = 0; endingUntil = 0 }

    /**
     * A leader routes the call through its own engine and saves the room. A path ending in "/end"
     * sets endingUntil 30 000 ms ahead, e.g. elapsed 100 000 gives 130 000. Members go through
     * memberRequest instead.
     */
    fun request(path: String, body: JSONObject?): JSONObject {
        if (isHost()) return synchronized(this) {
            engine().route(State.myId(), path, body ?: JSONObject()).also {
            persist(); if (path.endsWith("/end")) endingUntil = SystemClock.elapsedRealtime() + 30_000
        } }
        return synchronized(memberRequests) { memberRequest(path, body) }
    }

    /**
     * Fails with IllegalStateException once the session has been cleared. The header binds the
     * session, user, next sequence number and path, and the reply is opened with that same header.
     */
    private fun memberRequest(path: String, body: JSONObject?): JSONObject {
        val sid = Store.get("session")
        check(sid.isNotBlank()) { "活动已退出" }
        val info = JSONObject(Store.secretGet("leader_info"))
        val key = DirectCrypto.un64(Store.secretGet("direct_key"))
        val header = DirectCrypto.header(sid, State.myId(), Store.nextSeq(), path)
        val response = send(
            Store.get("leader_address"), Store.get("leader_host"),
            Store.get("leader_port", "0").toInt(), info,
            DirectCrypto.seal(key, header, body ?: JSONObject(), "request")
        )
        val value = checked(DirectCrypto.reply(key, header, response))
        // Keep the endpoints the leader reported, unless the session changed meanwhile.
        if (Store.get("session") == sid) value.optJSONArray("_endpoints")?.let {
            info.put("endpoints", it)
            Store.secretPut("leader_info", info.toString())
            Store.remove("leader_host")
            Store.remove("leader_port")
        }
        return value
    }

    /**
     * Applies only to a member whose stored session matches the advert's id; if the pinned leader
     * info cannot be parsed, nothing changes.
     */
    fun learnEndpoint(team: NearbyTeam) {
        if (enabled() && !isHost() && team.info?.optString("id") == Store.get("session")) {
            val pinned = try {
                JSONObject(Store.secretGet("leader_info"))
            } catch (_: Exception) { return }

            // Only an advert carrying the pinned public key may update the leader address.
            if (team.info?.optString("public_key") != pinned.optString("public_key")) return
            if (team.address.isNotBlank()) Store.put("leader_address", team.address)
            if (team.host.isNotBlank()) {
                // Writes only when the host or port differs from what is stored.
                if (Store.get("leader_host") != team.host || Store.get("leader_port") != team.port.toString()) {
                    Store.put("leader_host", team.host)
                    Store.put("leader_port", team.port.toString())
                }
            }
        }
    }

    /**
     * A reply carrying "error" becomes an ApiException; {"error":"x"} with no status gives status
     * 400 and message "x".
     */
    private fun checked(response: JSONObject): JSONObject {
        if (response.has("error")) {
            val status = response.optInt("status", 400)
            val message = response.getString("error")
            throw ApiException(status, message)
        }
        return response
    }

    /**
     * Collects the first three advertised endpoints plus the explicit host, drops duplicates and
     * keeps three. With A, B, C advertised and host D, only A, B and C are tried; with [A] and
     * host A, A is tried once. Wi-Fi is tried only when Wire.wifi reports something.
     */
    private fun send(address: String, host: String, port: Int, info: JSONObject, body: JSONObject): JSONObject {
        val lanCandidates = mutableListOf<Pair<String, Int>>()
        info.optJSONArray("endpoints")?.let { for (i in 0 until minOf(it.length(), 3)) {
            it.getJSONObject(i).let { endpoint -> lanCandidates += endpoint.getString("host") to endpoint.getInt("port") }
        } }
        if (host.isNotBlank()) lanCandidates += host to port
        if (Wire.wifi(context).isNotEmpty()) {
            for ((candidate, candidatePort) in lanCandidates.distinct().take(3)) {
                // On failure try the next candidate, then fall back to Bluetooth.
                try {
                    return Wire.call(context, candidate, candidatePort, body).also {
                        channel = "同一 Wi-Fi 加密直连"
                    }
                } catch (_: Exception) {}
            }
        }
        // Wi-Fi errors are swallowed above, so without a Bluetooth address the caller sees only
        // this IllegalStateException.
        check(address.isNotBlank()) { "当前没有可用的领队连接地址；请返回附近搜索，或靠近领队后重试" }
        return GattClient.exchange(context, address, body).also { channel = "蓝牙加密数据" }
    }
}
