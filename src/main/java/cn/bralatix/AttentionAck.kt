/*
 * Acknowledges the attention item with this id, then calls Api.snapshot.
 */
package cn.bralatix

import org.json.JSONObject

class AttentionAck(private val id: String) : () -> Unit {
    override fun invoke() { Api.request("/v1/attention/$id/ack", JSONObject()); Api.snapshot() }
}
