/*
 * Approves member id in the stored session, then calls Api.snapshot.
 */
package cn.bralatix

import org.json.JSONObject

class ApproveMember(private val id: String) : () -> Unit {
    override fun invoke() { Api.request("/v1/sessions/${Store.get("session")}/members/$id/approve", JSONObject()); Api.snapshot() }
}
