/*
 * Sends a join request with the nickname and code, then stores the returned session and marks the
 * monitor as requested.
 */
package cn.bralatix

import org.json.JSONObject

internal class JoinSessionRequest(private val nickname: String, private val code: String) : () -> Unit {
    override fun invoke() {
        // The invite code goes through InvitationCode.normalize before it is sent.
        val s = Api.request("/v1/join", JSONObject().put("nickname", nickname).put("code", InvitationCode.normalize(code)))
        Store.put("session", s.getString("session_id")); Store.put("nickname", nickname); Api.snapshot(); Store.put("monitor_requested", Store.get("session")); History.event("join_requested", "已申请加入互联网队伍")
    }
}
