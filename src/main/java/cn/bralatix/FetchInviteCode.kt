/*
 * Requests a new invite code for the stored session. The code is stored only if
 * InvitationCode.valid accepts it; otherwise check throws.
 */
package cn.bralatix

import org.json.JSONObject

object FetchInviteCode : () -> Unit {
    override fun invoke() {
        val newCode = Api.request("/v1/sessions/${Store.get("session")}/invites", JSONObject()).getString("code")
        check(InvitationCode.valid(newCode)) { "互联网服务仍使用旧邀请码，请组织者升级到 v0.3" }
        Store.put("invite", newCode)
    }
}
