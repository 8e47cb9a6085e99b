/*
 * Decides whether an incoming fix should replace the current one.
 */
package cn.bralatix

object PositionSelector {
    /**
     * The fix must be non-mock and finite, with in-range coordinates and positive accuracy, and it
     * must be 0 to 30 s old.
     */
    fun valid(p: PositionCandidate, now: Long): Boolean =
        !p.mock && p.lat.isFinite() && p.lon.isFinite() && p.lat in -90.0..90.0 && p.lon in -180.0..180.0 && p.accuracy.isFinite() && p.accuracy > 0 && p.elapsed > 0 && now - p.elapsed in 0..30_000

    fun use(current: PositionCandidate?, incoming: PositionCandidate, now: Long): Boolean {
        if (!valid(incoming, now)) return false
        if (current == null || !valid(current, now)) return true
        if (incoming.elapsed < current.elapsed) return false
        // A current accuracy of 20 accepts up to 25, and a fix at least 15 s newer is also
        // accepted within 30.
        return incoming.accuracy <= current.accuracy * 1.25 || incoming.elapsed - current.elapsed >= 15_000 && incoming.accuracy <= 30
    }
}
