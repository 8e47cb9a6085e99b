/*
 * Records a leave or end checkpoint. It then either ends a running hosted session or stops local
 * monitoring and finishes the pending exit.
 */
package cn.bralatix

import android.content.Intent

class ExitActivityAction(
    private val leader: Boolean,
    private val activity: MainActivity,
    private val mode: String,
) : () -> Unit {
    override fun invoke() {
        History.checkpoint(if (leader) "end_requested" else "leave_requested", if (leader) "用户请求结束活动" else "用户请求退出队伍")
        // The leader flag only picks the checkpoint labels. The branch itself depends on
        // DirectApi.isHost and State.running.
        if (DirectApi.isHost() && State.running) activity.background(ExitEndRequest, ExitRenderLive(activity)) else {
            Store.put("pending_exit", mode); Store.remove("pending_attention"); Store.remove("monitor_requested")
            activity.stopService(Intent(activity, MonitorService::class.java))
            activity.background(ExitPendingAction, ExitShowHome(activity)); activity.renderLive()
        }
    }
}
