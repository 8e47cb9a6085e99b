/*
 * A singleton action whose invoke only calls DirectApi.startHost.
 */
package cn.bralatix

object ArmMonitorAction : () -> Unit {
    override fun invoke() { DirectApi.startHost() }
}
