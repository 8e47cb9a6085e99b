/*
 * A click action that reads the server field's text and runs CloudConnect in the background, with
 * CloudConnectDone as the follow-up.
 */
package cn.bralatix

import android.widget.EditText

internal class CloudConnectClick(private val server: EditText, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val raw = server.text.toString(); activity.background(CloudConnect(raw), CloudConnectDone(activity))
    }
}
