/*
 * Ends the stored session on the server, then calls Api.snapshot.
 */
package cn.bralatix

import org.json.JSONObject

object ExitEndRequest : () -> Unit {
    override fun invoke() { Api.request("/v1/sessions/${Store.get("session")}/end", JSONObject()); Api.snapshot() }
}
