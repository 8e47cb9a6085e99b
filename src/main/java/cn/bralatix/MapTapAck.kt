/*
 * Acknowledges the attention whose id field is in pendingAttention, then calls Api.snapshot.
 */
package cn.bralatix

import org.json.JSONObject

class MapTapAck(private val pendingAttention: JSONObject) : () -> Unit {
    override fun invoke() { Api.request("/v1/attention/${pendingAttention.getString("id")}/ack", JSONObject()); Api.snapshot() }
}
