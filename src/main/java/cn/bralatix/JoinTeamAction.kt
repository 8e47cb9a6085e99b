package cn.bralatix

class JoinTeamAction(
    private val team: NearbyTeam,
    private val nickname: String,
    private val code: String,
) : () -> Unit {
    /**
     * Passes team, nickname and code unchanged to DirectApi.join.
     */
    override fun invoke() { DirectApi.join(team, nickname, code) }
}
