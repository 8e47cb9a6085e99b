/*
 * Enumerates the display states a member or leader can have on the map.
 */
package cn.bralatix

enum class MapMemberState { LEADER_ONLINE, LEADER_OFFLINE, MEMBER_NORMAL, MEMBER_DRIFTING, MEMBER_WARNING, MEMBER_STALE, MEMBER_OFFLINE, ATTENTION }
