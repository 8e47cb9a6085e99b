/*
 * Shows home; ExitActivityAction passes it after ExitPendingAction.
 */
package cn.bralatix

class ExitShowHome(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.showHome()
}
