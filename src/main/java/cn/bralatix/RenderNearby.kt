/*
 * An action that asks the activity to redraw its nearby list.
 */
package cn.bralatix

internal class RenderNearby(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.renderNearby()
    }
}
