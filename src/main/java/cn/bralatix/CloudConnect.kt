/*
 * Switches to cloud mode on a validated server URL and checks /health. When no token is stored, it
 * registers an installation to get a token and user_id.
 */
package cn.bralatix

import org.json.JSONObject

class CloudConnect(private val raw: String) : () -> Unit {
    override fun invoke() {
        val url = Api.validateBase(raw); Store.put("mode", "cloud")
        // If the server changed, the old token and user_id are dropped, so registration runs again
        // below.
        if (Store.get("server") != url) { Store.remove("token"); Store.remove("user_id") }
        Store.put("server", url); Api.request("/health", authenticated = false)
        if (Store.secretGet("token").isBlank()) {
            val reg = Api.request("/v1/installations", JSONObject(), authenticated = false); Store.secretPut("token", reg.getString("token")); Store.put("user_id", reg.getString("user_id"))
        }
    }
}
