/*
 * Stand-ins, not part of the app: the HTTPS team server that 互联网 mode talks to and the update
 * site that AppUpdates checks. Neither can be had here, so both run on 127.0.0.1 with the
 * certificate in stubs/localhost.p12, which the development CA (src/main/res/raw/dev_ca.pem) signed.
 * The teams live in memory in the app's own TeamEngine; this file only maps HTTP onto it.
 */
package cn.bralatix.stubs

import cn.bralatix.ApiException
import cn.bralatix.DirectCrypto
import cn.bralatix.TeamEngine
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Runs two HTTPS servers on the loopback interface, keyed from stubs/localhost.p12. TeamServer
 * gives out a random token and user id at /v1/installations and answers 401 on any path but
 * /health without a known Bearer token. Sessions exist only in memory as TeamEngine objects, found
 * by session id, invite code or attention id. Errors return a JSON detail with the ApiException's
 * status, 400 for bad input or 500 otherwise. UpdateSite serves files from one folder and answers
 * 404 for anything outside it.
 */
fun https(port: Int): HttpsServer {
    val password = "changeit".toCharArray()
    val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/localhost.p12").inputStream().use { load(it, password) } }
    val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
    val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    return HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply { httpsConfigurator = HttpsConfigurator(tls) }
}

private fun HttpExchange.reply(status: Int, bytes: ByteArray, type: String) {
    responseHeaders.add("Content-Type", type)
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}

class TeamServer(port: Int = 8443) {
    private val installations = ConcurrentHashMap<String, String>()
    private val rooms = ConcurrentHashMap<String, TeamEngine>()
    private val server = https(port).apply { createContext("/") { answer(it) }; start() }
    val port: Int get() = server.address.port

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val (status, body) = try {
            200 to route(exchange)
        } catch (e: ApiException) {
            e.status to JSONObject().put("detail", e.message)
        } catch (e: Exception) {
            val input = e is IllegalArgumentException || e is IllegalStateException || e is JSONException
            (if (input) 400 else 500) to JSONObject().put("detail", e.message ?: "请求无效")
        }
        exchange.reply(status, body.toString().toByteArray(), "application/json; charset=utf-8")
    }

    private fun route(exchange: HttpExchange): JSONObject {
        val path = exchange.requestURI.path
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        if (path == "/health") return JSONObject().put("ok", true)
        if (path == "/v1/installations") {
            val token = DirectCrypto.hex(DirectCrypto.bytes(32)); val uid = UUID.randomUUID().toString()
            installations[token] = uid
            return JSONObject().put("token", token).put("user_id", uid)
        }
        val uid = installations[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?: throw ApiException(401, "未登记的安装，请重新连接服务")
        val parts = path.split('/')
        return when {
            path == "/v1/sessions" -> TeamEngine.create(
                uid, body.getString("name"), body.getString("nickname"), body.getInt("threshold_m"),
                System::currentTimeMillis, ::elapsed,
            ).let { rooms[it.sid] = it; JSONObject().put("session_id", it.sid) }
            path == "/v1/join" -> join(uid, body)
            path.startsWith("/v1/sessions/") -> (rooms[parts[3]] ?: throw ApiException(404, "活动不存在")).route(uid, path, body)
            path.startsWith("/v1/attention/") -> (rooms.values.firstOrNull { room ->
                room.room.getJSONArray("attention").let { a -> (0 until a.length()).any { a.getJSONObject(it).getString("id") == parts[3] } }
            } ?: throw ApiException(404, "请求不存在")).route(uid, path, body)
            else -> throw ApiException(404, "不支持的接口")
        }
    }

    private fun join(uid: String, body: JSONObject): JSONObject {
        val code = body.getString("code")
        val engine = rooms.values.firstOrNull { it.room.optString("invite") == code } ?: throw ApiException(404, "邀请码无效")
        synchronized(engine) {
            val members = engine.room.getJSONArray("members")
            if ((0 until members.length()).none { members.getJSONObject(it).getString("id") == uid }) {
                if (engine.room.getLong("invite_expires") <= System.currentTimeMillis()) throw ApiException(410, "邀请码已过期")
                members.put(JSONObject().put("id", uid).put("nickname", TeamEngine.checkedName(body.getString("nickname")))
                    .put("role", "member").put("status", "pending")
                    .put("ble_seed", DirectCrypto.hex(DirectCrypto.bytes(32))).put("seq", 0))
            }
        }
        return JSONObject().put("session_id", engine.sid)
    }

    private fun elapsed() = System.nanoTime() / 1_000_000
}

/**
 * Serves the files of one folder, as the update site does.
 */
class UpdateSite(folder: File, port: Int = 443) {
    private val server = https(port).apply {
        createContext("/") { exchange ->
            val file = File(folder, exchange.requestURI.path).canonicalFile
            if (file.isFile && file.path.startsWith(folder.canonicalPath)) exchange.reply(200, file.readBytes(), "application/octet-stream")
            else exchange.reply(404, "not found".toByteArray(), "text/plain")
        }
        start()
    }

    fun stop() = server.stop(0)
}
