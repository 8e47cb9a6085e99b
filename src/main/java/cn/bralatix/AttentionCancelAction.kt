/*
 * Cancels attention id; pending_cancel is removed only after that request returns.
 */
package cn.bralatix

import org.json.JSONObject

class AttentionCancelAction(private val id: String) : () -> Unit {
    override fun invoke() { Api.request("/v1/attention/$id/cancel", JSONObject()); Store.remove("pending_cancel"); Api.snapshot() }
}
