/*
 * Opens the detail view for the record's history_id, which getString requires to be present.
 */
package cn.bralatix

import org.json.JSONObject

internal class OpenHistoryRecord(private val activity: MainActivity, private val record: JSONObject) : () -> Unit {
    override fun invoke() {
        activity.showHistoryDetail(record.getString("history_id"))
    }
}
