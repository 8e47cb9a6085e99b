/*
 * Hands RemoveMember for id to activity.background with no second action.
 */
package cn.bralatix

class RemoveMemberRequest(private val activity: MainActivity, private val id: String) : () -> Unit {
    override fun invoke() = activity.background(RemoveMember(id))
}
