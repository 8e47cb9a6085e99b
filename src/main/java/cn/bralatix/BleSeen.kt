/*
 * Latest BLE sighting of one peer: time, raw and smoothed RSSI, weakening.
 */
package cn.bralatix

data class BleSeen(
    val elapsed: Long, val rssi: Int, val smoothed: Double, val weakening: Boolean
)
