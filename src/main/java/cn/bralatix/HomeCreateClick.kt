/*
 * A click action that validates the home create form, then passes a DirectCreateFlow to
 * activity.permissionsThen.
 */
package cn.bralatix

import android.widget.EditText

internal class HomeCreateClick(
    private val nick: EditText,
    private val name: EditText,
    private val threshold: EditText,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        val nickname = nick.text.toString().trim(); val title = name.text.toString().trim(); val range = threshold.text.toString().toIntOrNull()
        // Lengths are checked after trimming. A 33-character title, an empty nickname, or a
        // threshold such as 2001 shows the toast and returns.
        if (nickname.length !in 1..32 || title.length !in 1..32 || range == null || range !in 100..2000) {
            activity.toast("请填写 1～32 字名称和 100～2000 米阈值"); return
        }
        activity.permissionsThen(DirectCreateFlow(activity, title, nickname, range))
    }
}
