package com.pelnotor.app.track

import com.pelnotor.app.live.str
import com.pelnotor.app.live.toStringMap
import org.json.JSONObject

/** What the page asks to track: where fixes go, with which headers, and how often. */
data class TrackSpec(
    val url: String,
    val headers: Map<String, String>,
    val intervalS: Int,       // seconds
    val minDistanceM: Float,  // metres
) {
    fun toJson(): JSONObject = JSONObject().put("url", url).put("headers", JSONObject(headers))
        .put("interval_s", intervalS).put("min_distance_m", minDistanceM.toDouble())

    companion object {
        /** null for malformed JSON or a url that is not https; interval_s is at least [minIntervalS]. */
        fun parse(json: String?, minIntervalS: Int): TrackSpec? {
            val o = try { JSONObject(json ?: return null) } catch (_: Exception) { return null }
            val url = o.str("url")
            if (!url.startsWith("https://")) return null
            return TrackSpec(
                url = url,
                headers = o.optJSONObject("headers").toStringMap(),
                intervalS = o.optInt("interval_s", 10).coerceAtLeast(minIntervalS),
                minDistanceM = o.optDouble("min_distance_m", 0.0).toFloat().coerceAtLeast(0f),
            )
        }
    }
}
