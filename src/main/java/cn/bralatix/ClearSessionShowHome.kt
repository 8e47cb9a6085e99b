/*
 * Clears the stored session with a fixed reason, then shows home.
 */
package cn.bralatix

class ClearSessionShowHome(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { Store.clearSession("仅本机关闭会话，退出通知未确认送达"); activity.showHome() }
}
