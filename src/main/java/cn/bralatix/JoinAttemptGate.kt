/*
 * Limits join attempts using a sliding window of timestamps read from the injected clock.
 */
package cn.bralatix

import kotlin.collections.ArrayDeque

// 60 秒滑动窗口内最多放行 30 次尝试。
class JoinAttemptGate(private val now: () -> Long) {
    private val attempts = ArrayDeque<Long>()

    @Synchronized
    fun take(): Boolean {
        val current = now()
        // Entries exactly 60,000 ms old expire; rejected calls are not recorded, so they never
        // extend the lockout.
        while (attempts.isNotEmpty() && current - attempts.first() >= 60_000) {
            attempts.removeFirst()
        }
        if (attempts.size >= 30) return false
        attempts.addLast(current)
        return true
    }
}
