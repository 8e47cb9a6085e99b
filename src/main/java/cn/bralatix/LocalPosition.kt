/*
 * Holds one location sample and converts it to a PositionCandidate, a Fix or JSON, comparing
 * elapsed with SystemClock.elapsedRealtime to derive its age.
 */
package cn.bralatix

import android.os.SystemClock
import org.json.JSONObject

data class LocalPosition(
    val lat: Double,
    val lon: Double,
    val accuracy: Double,
    val wall: Long,
    val elapsed: Long,
    val id: String,
    val provider: String = "gps"
) {
    fun candidate(): PositionCandidate =
        PositionCandidate(lat, lon, accuracy, elapsed)

    /**
     * The age is now minus elapsed, floored at zero, so elapsed 10_000 at now 12_500 gives 2_500
     * ms.
     */
    fun fix(): Fix = Fix(
        lat,
        lon,
        accuracy,
        (SystemClock.elapsedRealtime() - elapsed).coerceAtLeast(0)
    )

    /**
     * age_ms is recomputed on every call, so two calls can differ.
     */
    fun json(): JSONObject = JSONObject()
        .put("latitude", lat)
        .put("longitude", lon)
        .put("accuracy_m", accuracy)
        .put("age_ms", fix().ageMs)
        .put("sample_id", id)
        .put("captured_at", wall)
        .put("provider", provider)
}
