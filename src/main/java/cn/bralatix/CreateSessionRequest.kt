/*
 * Creates an internet session through Api, then records it locally.
 */
package cn.bralatix

import org.json.JSONObject

internal class CreateSessionRequest(private val title: String, private val nickname: String, private val range: Int) : () -> Unit {
    override fun invoke() {
        // With a blank token, check throws before any request is sent.
        check(Store.secretGet("token").isNotBlank()) { "请先连接服务" }
        val s = Api.request("/v1/sessions", JSONObject().put("name", title).put("nickname", nickname).put("threshold_m", range))
        // The session id is stored before Api.snapshot runs, and monitor_requested is set to that
        // same id, followed by a history event.
        Store.put("session", s.getString("session_id")); Store.put("nickname", nickname); Api.snapshot(); Store.put("monitor_requested", Store.get("session")); History.event("team_created", "领队创建互联网队伍")
    }
}
