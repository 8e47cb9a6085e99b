package cn.bralatix

class JoinTeamAction(
    private val team: NearbyTeam,
    private val n: String,
    private val code: String,
) : () -> Unit {
    /**
     * Passes team, n and code unchanged to DirectApi.join.
     */
    override fun invoke() { DirectApi.join(team, n, code) }
}
