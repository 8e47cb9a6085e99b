/*
 * Shows the home screen when invoked; it holds only the activity.
 */
package cn.bralatix

class LiveShowHome(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.showHome()
}
