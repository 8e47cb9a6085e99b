/*
 * Runs JoinSessionRequest through activity.background, with JoinReady as the follow-up action.
 */
package cn.bralatix

internal class JoinSession(private val activity: MainActivity, private val nickname: String, private val code: String) : () -> Unit {
    override fun invoke() {
        activity.background(JoinSessionRequest(nickname, code), JoinReady(activity))
    }
}
