/*
 * A singleton action whose invoke only calls Api.exitPending with no arguments.
 */
package cn.bralatix

object ExitPendingAction : () -> Unit { override fun invoke() { Api.exitPending() } }
