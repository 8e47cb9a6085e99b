/*
 * A discovered team's mutable details; volatile fields publish updates across threads, and seen
 * defaults to creation time.
 */
package cn.bralatix

import android.os.SystemClock
import org.json.JSONObject

data class NearbyTeam(val key: String, @Volatile var address: String = "", @Volatile var host: String = "", @Volatile var port: Int = 0, @Volatile var info: JSONObject? = null, @Volatile var seen: Long = SystemClock.elapsedRealtime())
