/*
 * Rate-limits radio restarts: each allowed attempt blocks further ones for 30 s, and refused calls
 * leave the window unchanged.
 */
package cn.bralatix

class RadioRestartGate {
    private var nextAttempt = Long.MIN_VALUE
    fun allow(now: Long, ready: Boolean, monitoring: Boolean, working: Boolean): Boolean {
        if (!ready || !monitoring || working || now < nextAttempt) return false
        nextAttempt = now + 30_000
        return true
    }
}
