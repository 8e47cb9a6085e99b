/*
 * Shows the history detail with 100 more entries, for example 100 becoming 200.
 */
package cn.bralatix

internal class ShowDetailMore(private val activity: MainActivity, private val key: String, private val limit: Int) : () -> Unit {
    override fun invoke() {
        activity.showHistoryDetail(key, limit + 100)
    }
}
