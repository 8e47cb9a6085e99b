/*
 * Stores id under pending_cancel before running the cancel in the background.
 */
package cn.bralatix

class AttentionCancelRequest(private val id: String, private val activity: MainActivity) : () -> Unit {
    override fun invoke() { Store.put("pending_cancel", id); activity.background(AttentionCancelAction(id)) }
}
