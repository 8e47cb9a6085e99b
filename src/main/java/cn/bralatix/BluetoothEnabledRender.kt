/*
 * Shows a fixed Bluetooth toast, then re-renders the live view.
 */
package cn.bralatix

class BluetoothEnabledRender(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.toast("蓝牙已开启；运行中的监测将自动恢复"); activity.renderLive() }
}
