/*
 * Calls armMonitor on the activity, then shows the team screen.
 */
package cn.bralatix

class AfterJoinRefresh(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.armMonitor(); activity.showTeam() }
}
