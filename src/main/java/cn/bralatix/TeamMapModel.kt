/*
 * Sorts one team member into a map state from role, status and sync age; leaders are only online
 * or offline, while members fall into bands checked most urgent first.
 */
package cn.bralatix

/**
 * 同步越久，队员显示越远: the longer a member has not been heard from, the further out it is drawn.
 */
object TeamMapModel {
    fun classify(role: String, status: String, ageMs: Long?, attention: Boolean, offline: Boolean): MapMemberState {
        if (role == "leader") {
            return if (status == "active" && !offline && ageMs != null && ageMs < 60_000) MapMemberState.LEADER_ONLINE
            else MapMemberState.LEADER_OFFLINE
        }
        // Attention outranks offline, and null age is caught before the numeric bands; for
        // example, 45_000 ms gives WARNING.
        return when {
            attention -> MapMemberState.ATTENTION
            offline || status != "active" || ageMs != null && ageMs >= 120_000 -> MapMemberState.MEMBER_OFFLINE
            ageMs == null || ageMs >= 60_000 -> MapMemberState.MEMBER_STALE
            ageMs >= 30_000 -> MapMemberState.MEMBER_WARNING
            ageMs >= 15_000 -> MapMemberState.MEMBER_DRIFTING
            else -> MapMemberState.MEMBER_NORMAL
        }
    }
}
