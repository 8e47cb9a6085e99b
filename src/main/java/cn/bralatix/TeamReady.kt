/*
 * Shows the team screen first, then arms the monitor on the activity.
 */
package cn.bralatix

internal class TeamReady(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showTeam(); activity.armMonitor()
    }
}
