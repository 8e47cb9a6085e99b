/*
 * Writes History.get(key) into a shared Ref, so the caller can read the record after this action
 * runs.
 */
package cn.bralatix

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class LoadHistoryRecord(private val record: Ref.ObjectRef<JSONObject>, private val key: String) : () -> Unit {
    override fun invoke() {
        record.element = History.get(key)
    }
}
