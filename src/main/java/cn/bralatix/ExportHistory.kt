/*
 * An action that asks the activity to export one history record by key.
 */
package cn.bralatix

internal class ExportHistory(private val activity: MainActivity, private val key: String) : () -> Unit {
    override fun invoke() {
        activity.exportHistory(key)
    }
}
