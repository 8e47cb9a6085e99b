/*
 * Re-renders the live view when invoked; it holds only the activity.
 */
package cn.bralatix

class MapTapRenderLive(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.renderLive()
}
