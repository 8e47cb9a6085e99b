/*
 * Calls Api.exitPending while a non-blank pending_exit is stored, otherwise Api.snapshot.
 */
package cn.bralatix

object PendingExitOrSnapshot : () -> Unit {
    override fun invoke() {
        if (Store.get("pending_exit").isNotBlank()) {
            Api.exitPending()
        } else {
            Api.snapshot()
        }
    }
}
