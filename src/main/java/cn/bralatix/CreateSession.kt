/*
 * Runs CreateSessionRequest through activity.background with the validated values, then uses
 * TeamReady as the follow-up action.
 */
package cn.bralatix

internal class CreateSession(private val activity: MainActivity, private val title: String, private val nickname: String, private val range: Int) : () -> Unit {
    override fun invoke() {
        activity.background(CreateSessionRequest(title, nickname, range), TeamReady(activity))
    }
}
