/*
 * Builds a normalized JSON snapshot of a raw record, keeping only chosen fields of the record, its
 * members and its attention entries. Both arrays are rebuilt in id order, so equal data gives
 * identical output whatever the input order. Missing arrays become empty arrays and missing
 * strings become empty strings.
 */
package cn.bralatix

import org.json.JSONArray
import org.json.JSONObject

object HistoryProjection {
    fun snapshot(raw: JSONObject): JSONObject {
        val members = JSONArray()
        raw.optJSONArray("members")?.objects()?.sortedBy { it.optString("id") }?.forEach {
            members.put(JSONObject()
                .put("id", it.optString("id"))
                .put("nickname", it.optString("nickname"))
                .put("role", it.optString("role"))
                .put("status", it.optString("status")))
        }
        val attention = JSONArray()
        raw.optJSONArray("attention")?.objects()?.sortedBy { it.optString("id") }?.forEach {
            attention.put(JSONObject()
                .put("id", it.optString("id"))
                .put("sender", it.optString("sender"))
                .put("status", it.optString("status"))
                // 这是发送设备报告的时间，不是本机校验时间，也不能作为排序依据。
                .put("reported_created_at_ms", it.optLong("created")))
        }
        // A missing or non-numeric threshold_m falls back to 200.
        return JSONObject()
            .put("name", raw.optString("name"))
            .put("status", raw.optString("status"))
            .put("threshold_m", raw.optInt("threshold_m", 200))
            .put("members", members)
            .put("attention", attention)
    }
}
