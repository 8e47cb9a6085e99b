/*
 * Shows a fixed reminder toast, then re-renders the live view.
 */
package cn.bralatix

class MapTapRemindDone(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.toast("已发送立即同步提醒"); activity.renderLive() }
}
