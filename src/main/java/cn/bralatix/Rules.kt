/*
 * Turns one Evidence sample into an Assessment holding a code, a label, a severity from 0 to 2,
 * advice and sometimes a distance. The checks run in a fixed order: local monitoring health, a 60
 * s contact timeout, a latched recovery phase, whether both locations are usable, and finally the
 * distance against the threshold. Because the far timer and the recovery latch persist between
 * calls, each result depends on the earlier samples given to the same instance.
 */
package cn.bralatix

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class Rules {
    /**
     * Elapsed time when the conservative distance first exceeded the threshold; any call that does
     * not reach that branch resets it, so the 20 s far confirmation needs consecutive far samples.
     */
    private var farSince: Long? = null
    /**
     * Set after 60 s without contact and held across calls until the recovery rules below clear
     * it.
     */
    private var missingLatched = false
    private var recoveryCount = 0
    private var recoverySince: Long? = null
    private var recoveryEvidence = ""

    fun evaluate(e: Evidence): Assessment {
        if (!e.monitoringHealthy) {
            farSince = null
            return Assessment("local_fault", "本机监测受限", 1, "请检查本机蓝牙、权限或网络；当前不能可靠判断对方状态")
        }
        val bleFresh = e.bleAgeMs?.let { it in 0 until 30000L } == true
        val networkFresh = e.networkAgeMs?.let { it in 0 until 30000L } == true
        // Uses the fresher of the two ages; with neither present it falls back to time since
        // start, so a session that never hears anything reports unreachable after 60 s.
        val lastContact = listOfNotNull(e.bleAgeMs, e.networkAgeMs).minOrNull() ?: (e.elapsedMs - e.startedMs)
        if (lastContact >= 60_000) {
            missingLatched = true
            recoverySince = null
            recoveryCount = 0
            recoveryEvidence = ""
            farSince = null
            return Assessment("unreachable", "暂时联系不上", 2, "至少 60 秒没有新的蓝牙观测或远端消息；原因尚不确定")
        }
        // Once contact was lost, require at least two distinct fresh observations over 5 s before clearing the alert
        if (missingLatched) {
            if (bleFresh || networkFresh) {
                // A sample counts only if its sequence is non-empty and differs from the last one
                // counted, so a repeated sample adds nothing.
                val freshEvidence = e.evidenceSequence.isNotEmpty() && e.evidenceSequence != recoveryEvidence
                if (freshEvidence) {
                    recoveryEvidence = e.evidenceSequence
                    recoveryCount++
                    if (recoverySince == null) recoverySince = e.elapsedMs
                }
                // Example: counted samples at 100000 and 103000 reach a count of 2 but span only 3
                // s; a fresh sample at 105000 clears the latch even if its sequence repeats.
                if (recoveryCount >= 2 && e.elapsedMs - (recoverySince ?: e.elapsedMs) >= 5_000) {
                    missingLatched = false
                }
            } else {
                // A sample with nothing fresh throws away all recovery progress.
                recoverySince = null
                recoveryCount = 0
                recoveryEvidence = ""
            }
            if (missingLatched) return Assessment("recovering", "正在确认联系恢复", 1, "需要多次新观测，避免单个信号解除提醒")
        }
        val local = e.local
        val remote = e.remote
        // Both fixes must be at most 30 s old, have an accuracy in (0, 30] m and be taken within
        // 15 s of each other.
        val usableLocations = local != null && remote != null &&
            local.ageMs in 0..30_000 && remote.ageMs in 0..30_000 &&
            local.accuracy > 0 && remote.accuracy > 0 && local.accuracy <= 30 && remote.accuracy <= 30 &&
            abs(local.ageMs - remote.ageMs) <= 15_000
        if (!usableLocations) {
            farSince = null
            if (bleFresh) return if (e.weakening) Assessment("weakening", "蓝牙信号持续减弱", 1, "可能正在远离，也可能受到遮挡；请留意队伍") else Assessment("ble_visible", "蓝牙可见", 0, "只有邻近证据；当前没有可用的定位直线距离")
            return if (networkFresh) Assessment("position_unknown", "在线，位置暂不可用", 1, "已收到远端新消息，但坐标过期、精度不足或采集时间不一致") else Assessment("waiting", "等待新的联系信息", 1, "蓝牙未检测到且网络消息不新鲜，尚未达到联系中断阈值")
        }
        val requiredLocation = requireNotNull(local)
        val requiredRemote = requireNotNull(remote)
        val distance = distanceMeters(requiredLocation.lat, requiredLocation.lon, requiredRemote.lat, requiredRemote.lon)
        // Example: a distance of 150 with accuracies 20 and 10 gives 120, which exceeds a
        // threshold of 100.
        val conservative = distance - requiredLocation.accuracy - requiredRemote.accuracy
        if (conservative > e.threshold) {
            if (farSince == null) farSince = e.elapsedMs
            // A null RSSI counts as -150, so only a fresh reading above -65 raises a conflict;
            // farSince is still started.
            if (bleFresh && (e.bleRssi ?: -150.0) > -65) return Assessment("conflict", "定位与蓝牙证据不一致", 1, "优质定位显示较远，蓝牙却较强；请人工核实", distance)
            if (e.elapsedMs - farSince!! >= 20_000) return Assessment("far", "距离较远", 2, "定位直线距离持续超过活动阈值，已留出定位误差余量", distance)
            return Assessment("far_pending", "正在确认距离越界", 1, "继续采样约 20 秒，排除定位跳变", distance)
        }
        farSince = null
        // Upper bound: a distance of 80 with accuracies 20 and 10 gives 110, so against a
        // threshold of 100 this reports boundary rather than within.
        if (requiredLocation.accuracy + distance + requiredRemote.accuracy > e.threshold) return Assessment("boundary", "接近距离边界", 1, "考虑定位误差后，暂时不能确认是否越界", distance)
        return Assessment("within", "定位在设定范围内", 0, if (bleFresh) "双方定位有效，蓝牙可见" else "蓝牙未检测到，双方共享的位置仍有效", distance)
    }
}

fun distanceMeters(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
    val r = 6_371_000
    val dLat = Math.toRadians(bLat-aLat)
    val dLon = Math.toRadians(bLon-aLon)
    val h = sin(dLat/2).pow(2) + cos(Math.toRadians(aLat))*cos(Math.toRadians(bLat))*sin(dLon/2).pow(2)
    // Haversine with an Earth radius of 6 371 000 m; h is clamped to [0, 1] so rounding cannot
    // feed sqrt a negative value.
    return r*2*atan2(sqrt(h.coerceIn(0.0,1.0)), sqrt((1-h).coerceIn(0.0,1.0)))
}
