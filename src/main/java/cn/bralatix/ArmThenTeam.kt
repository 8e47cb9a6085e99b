/*
 * Arms the monitor on the activity first, then shows the team screen.
 */
package cn.bralatix

internal class ArmThenTeam(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.armMonitor(); activity.showTeam()
    }
}
