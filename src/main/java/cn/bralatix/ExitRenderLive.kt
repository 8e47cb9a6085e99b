/*
 * Re-renders the live view; ExitActivityAction passes it after ExitEndRequest.
 */
package cn.bralatix

class ExitRenderLive(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.renderLive()
}
