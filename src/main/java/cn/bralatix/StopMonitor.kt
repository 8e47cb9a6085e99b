/*
 * Stops live monitoring on the user's request and then redraws the live view.
 */
package cn.bralatix

import android.content.Intent

internal class StopMonitor(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        History.checkpoint("monitor_stop_requested", "用户请求停止监测")
        // Removing monitor_requested clears the stored request before the service is stopped.
        Store.remove("monitor_requested")
        activity.stopService(Intent(activity, MonitorService::class.java))
        activity.renderLive()
    }
}
