/*
 * A click action that switches the activity to its search screen.
 */
package cn.bralatix

internal class HomeSearchClick(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showSearch()
    }
}
