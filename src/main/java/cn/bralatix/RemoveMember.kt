/*
 * Removes member id from the stored session, then calls Api.snapshot.
 */
package cn.bralatix

import org.json.JSONObject

class RemoveMember(private val id: String) : () -> Unit {
    override fun invoke() { Api.request("/v1/sessions/${Store.get("session")}/members/$id/remove", JSONObject()); Api.snapshot() }
}
