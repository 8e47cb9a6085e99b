/*
 * Shows a success toast, then opens the cloud home screen.
 */
package cn.bralatix

class CloudConnectDone(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.toast("连接成功，可以创建或加入活动"); activity.showCloudHome() }
}
