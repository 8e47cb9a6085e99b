/*
 * Restarts nearby discovery on demand and sets a time before which the next manual search is not
 * allowed.
 */
package cn.bralatix

import android.os.SystemClock

internal class ManualSearch(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // elapsedRealtime is in milliseconds, so the next manual search is allowed 10 seconds from
        // now.
        activity.nextManualSearch = SystemClock.elapsedRealtime() + 10_000
        activity.discovery?.close(); activity.discovery = null; activity.beginDiscovery(); activity.renderNearby()
    }
}
