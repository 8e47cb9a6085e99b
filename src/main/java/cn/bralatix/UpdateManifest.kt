package cn.bralatix

import org.json.JSONObject

/**
 * One release as the update site describes it; json() writes the keys UpdatePolicy.parse reads.
 */
data class UpdateManifest(
    val versionCode: Long,
    val versionName: String,
    val packageName: String,
    val apkUrl: String,
    val sha256: String,
    val size: Long,
    val minSdk: Int,
    val notes: String,
) {
    fun json(): JSONObject = JSONObject()
        .put("versionCode", versionCode).put("versionName", versionName).put("packageName", packageName)
        .put("apkUrl", apkUrl).put("sha256", sha256).put("size", size).put("minSdk", minSdk).put("notes", notes)
}
