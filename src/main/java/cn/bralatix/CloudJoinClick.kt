/*
 * A click action that validates the nickname and invite code, then passes a JoinSession to
 * activity.permissionsThen.
 */
package cn.bralatix

import android.widget.EditText

internal class CloudJoinClick(private val nick: EditText, private val invite: EditText, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val nickname = nick.text.toString().trim(); val code = invite.text.toString().trim()
        // Both values are trimmed first, so input made only of spaces counts as blank and stops
        // with a toast.
        if (nickname.isBlank() || code.isBlank()) { activity.toast("请填写昵称和邀请码"); return }
        activity.permissionsThen(JoinSession(activity, nickname, code))
    }
}
