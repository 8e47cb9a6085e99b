/*
 * Turns team and radio flags into a monitoring phase and decides whether a radio can be used.
 */
package cn.bralatix

object MonitoringPolicy {
    enum class Phase { STOPPED, WAITING, MONITORING }
    /**
     * A null or other member value gives STOPPED; an "active" member whose approval is unconfirmed
     * gives WAITING, not MONITORING.
     */
    fun phase(requested: Boolean, exiting: Boolean, ended: Boolean, member: String?, approvalConfirmed: Boolean): Phase =
        if (!requested || exiting || ended || member !in listOf("pending", "active")) Phase.STOPPED
        else if (member == "pending" || !approvalConfirmed) Phase.WAITING else Phase.MONITORING

    // Unusable when the peer recently reported that its radio cannot be used.
    fun radioUsable(localReady: Boolean, scanning: Boolean, peerState: String?, peerAge: Long?): Boolean =
        localReady && scanning && !(peerAge != null && peerAge in 0..29_999 && peerState in listOf("off", "permission_missing", "unsupported"))
}
