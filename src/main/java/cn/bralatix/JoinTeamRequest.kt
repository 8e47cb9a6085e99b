package cn.bralatix

class JoinTeamRequest(
    private val activity: MainActivity,
    private val team: NearbyTeam,
    private val n: String,
    private val code: String,
) : () -> Unit {
    override fun invoke() {
        // Discovery is closed and its reference cleared before the join starts.
        activity.discovery?.close(); activity.discovery = null
        activity.background(JoinTeamAction(team, n, code), AfterJoinRefresh(activity))
    }
}
