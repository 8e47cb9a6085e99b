/*
 * Reads nearby team information over LAN first and falls back to Bluetooth when the LAN read
 * throws.
 */
package cn.bralatix

object NearbyInfo {
    fun <T> read(hasLan: Boolean, hasBluetooth: Boolean, lan: () -> T, bluetooth: () -> T): T {
        if (hasLan) {
            try {
                return lan()
            } catch (error: Exception) {
                // With no Bluetooth fallback, the LAN exception propagates unchanged.
                if (!hasBluetooth) throw error
            }
        }
        // Having neither source throws IllegalStateException.
        check(hasBluetooth) { "尚未获得领队连接地址，请重新搜索或填写领队地址" }
        return bluetooth()
    }
}
