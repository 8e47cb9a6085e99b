/*
 * Shows the history detail for the key again with the same limit.
 */
package cn.bralatix

internal class ShowDetailAgain(private val activity: MainActivity, private val key: String, private val limit: Int) : () -> Unit {
    override fun invoke() {
        activity.showHistoryDetail(key, limit)
    }
}
