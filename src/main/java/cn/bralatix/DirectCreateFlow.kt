/*
 * Runs DirectCreate through activity.background, with ArmThenTeam as the follow-up action that
 * arms the monitor and shows the team.
 */
package cn.bralatix

internal class DirectCreateFlow(
    private val activity: MainActivity, private val title: String, private val nickname: String, private val range: Int,
) : () -> Unit {
    override fun invoke() {
        activity.background(DirectCreate(title, nickname, range), ArmThenTeam(activity))
    }
}
