/*
 * Fills a shared Ref with History.list() for the caller to read afterwards.
 */
package cn.bralatix

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class LoadHistoryRecords(private val records: Ref.ObjectRef<List<JSONObject>>) : () -> Unit {
    override fun invoke() {
        records.element = History.list()
    }
}
