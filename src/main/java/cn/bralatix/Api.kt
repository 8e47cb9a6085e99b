/*
 * Sends JSON requests to the HTTPS server saved in Store, or routes authenticated calls through
 * DirectApi when that is enabled. request wraps rawRequest: it reads the History key before the
 * call and confirms it only after the call succeeds. snapshot and exitPending act on the stored
 * session id.
 */
package cn.bralatix

import android.os.SystemClock
import org.json.JSONObject
import java.net.URI
import java.net.URL
import javax.net.ssl.HttpsURLConnection

object Api {
    fun validateBase(raw: String): String {
        val uri = URI(raw.trim())
        val ok = uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null &&
            uri.query == null && uri.fragment == null && (uri.path.isNullOrBlank() || uri.path == "/")
        require(ok) { "请输入 HTTPS 服务地址，例如 https://192.168.1.20:8443" }
        return raw.trim().trimEnd('/')
    }

    fun request(path: String, body: JSONObject? = null, method: String = if (body == null) "GET" else "POST", authenticated: Boolean = true): JSONObject {
        // The key is taken before sending, and a thrown exception skips confirmed.
        val historyKey = History.currentKey()
        val result = rawRequest(path, body, method, authenticated)
        if (authenticated) History.confirmed(path, body, historyKey)
        return result
    }

    private fun rawRequest(path: String, body: JSONObject?, method: String, authenticated: Boolean): JSONObject {
        // Unauthenticated calls always go over the network.
        if (DirectApi.enabled() && authenticated) return DirectApi.request(path, body)
        val base = validateBase(Store.get("server"))
        val url = URL(base + path)
        val con = (url.openConnection() as HttpsURLConnection).apply {
            requestMethod = method
            connectTimeout = 8_000
            readTimeout = 8_000
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            if (authenticated) setRequestProperty("Authorization", "Bearer ${Store.secretGet("token")}")
        }
        try {
            if (body != null) {
                con.doOutput = true
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                con.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = con.responseCode
            // A missing stream becomes "{}", and an unparsable body becomes an empty object.
            val text = (if (code in 200..299) con.inputStream else con.errorStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "{}"
            val json = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
            if (code !in 200..299) throw ApiException(code, json.optString("detail", "服务返回 $code").take(200))
            return json
        } finally {
            con.disconnect()
        }
    }

    fun snapshot() {
        val sid = Store.get("session")
        if (sid.isBlank()) return
        val before = SystemClock.elapsedRealtime()
        val result = request("/v1/sessions/$sid/snapshot")
        // The result is dropped if the session changed or an exit was queued while the request was
        // in flight, and the elapsed time goes along with it.
        if (Store.get("session") == sid && Store.get("pending_exit").isBlank()) State.accept(result, SystemClock.elapsedRealtime() - before)
    }

    fun exitPending(): Boolean {
        val mode = Store.get("pending_exit")
        if (mode.isBlank()) return false
        val sid = Store.get("session")
        try {
            request("/v1/sessions/$sid/$mode", JSONObject())
        } catch (exc: ApiException) {
            // A session the server no longer accepts counts as already handled.
            if (exc.status !in listOf(403, 404, 410)) throw exc
        }
        // Other failures propagate before this line, so pending_exit stays set.
        Store.clearSession(if (mode == "end") "已处理结束活动请求" else "已处理退出队伍请求")
        return true
    }
}
