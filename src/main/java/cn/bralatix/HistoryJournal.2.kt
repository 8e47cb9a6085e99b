package cn.bralatix

import org.json.JSONArray

/**
 * Throws if any element is not a JSON object.
 */
internal fun JSONArray.objects() = (0 until length()).map(this::getJSONObject)
