/*
 * A click action that validates the cloud create form and then hands a CreateSession, holding the
 * trimmed values, to activity.permissionsThen.
 */
package cn.bralatix

import android.widget.EditText

internal class CloudCreateClick(
    private val nick: EditText,
    private val name: EditText,
    private val threshold: EditText,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        val nickname = nick.text.toString().trim(); val title = name.text.toString().trim(); val range = threshold.text.toString().toIntOrNull()
        // A blank nickname or title, a non-numeric threshold, or one outside 100..2000 shows a
        // toast and stops. For example, 99 fails while 100 and 2000 pass.
        if (nickname.isBlank() || title.isBlank() || range == null || range !in 100..2000) { activity.toast("请填写昵称、活动名称和 100～2000 米阈值"); return }
        activity.permissionsThen(CreateSession(activity, title, nickname, range))
    }
}
