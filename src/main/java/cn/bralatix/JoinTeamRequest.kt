/*
 * Closes and clears nearby discovery first, then starts the join in the background with
 * AfterJoinRefresh as the second action.
 */
package cn.bralatix

class JoinTeamRequest(
    private val activity: MainActivity,
    private val team: NearbyTeam,
    private val nickname: String,
    private val code: String,
) : () -> Unit {
    override fun invoke() {
        activity.discovery?.close(); activity.discovery = null
        activity.background(JoinTeamAction(team, nickname, code), AfterJoinRefresh(activity))
    }
}
