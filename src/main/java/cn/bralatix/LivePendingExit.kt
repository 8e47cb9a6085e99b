/*
 * A singleton action whose invoke only calls Api.exitPending, the same as ExitPendingAction.
 */
package cn.bralatix

object LivePendingExit : () -> Unit { override fun invoke() { Api.exitPending() } }
