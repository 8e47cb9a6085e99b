/*
 * Reports whether Bluetooth ranging can run, as a Status that carries both a wire value and a
 * user-facing message. read checks the three runtime permissions before it looks at the adapter,
 * so a missing grant is reported ahead of an absent or disabled adapter.
 */
package cn.bralatix

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager

object BluetoothReadiness {
    enum class Status(val wire: String, val message: String) {
        READY("on", "蓝牙已开启"),
        OFF("off", "蓝牙已关闭，蓝牙测距不可用；可用的网络定位仍会继续"),
        PERMISSION_MISSING("permission_missing", "附近设备权限未授权，蓝牙测距不可用"),
        UNSUPPORTED("unsupported", "本机没有可用的蓝牙适配器，蓝牙测距不可用");
    }

    val permissions = arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_ADVERTISE,
        Manifest.permission.BLUETOOTH_CONNECT,
    )

    fun read(context: Context): Status {
        // One ungranted permission is enough, and in that case the adapter is never touched.
        if (permissions.any { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
            return Status.PERMISSION_MISSING
        }
        // A missing BluetoothManager or adapter maps to UNSUPPORTED, and a SecurityException from
        // adapter access is reported as a missing permission.
        return try {
            val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
            when {
                adapter == null -> Status.UNSUPPORTED
                adapter.isEnabled -> Status.READY
                else -> Status.OFF
            }
        } catch (_: SecurityException) {
            Status.PERMISSION_MISSING
        }
    }
}
