/*
 * Converts a periodic poll spec between JSON and a typed value. parse accepts a raw string,
 * fromJson checks and normalizes the fields, and toJson writes them back under the same snake_case
 * keys, with the headers as a nested object.
 */
package com.pelnotor.app.live

import org.json.JSONObject

/**
 * Описание периодического опроса: url/method/headers/интервал/роль/auto-stop.
 */
data class PollSpec(
    val id: String,
    val url: String,
    val method: String,
    val headers: Map<String, String>,
    val intervalS: Int,
    val role: String,
    val stopAfterInactive: Int,
) {
    fun toJson(): JSONObject {
        val h = JSONObject(); headers.forEach { (k, v) -> h.put(k, v) }
        return JSONObject()
            .put("id", id).put("url", url).put("method", method).put("headers", h)
            .put("interval_s", intervalS).put("role", role)
            .put("stop_after_inactive", stopAfterInactive)
    }

    companion object {
        fun parse(json: String?): PollSpec? {
            if (json.isNullOrBlank()) return null
            // Malformed JSON throws here and is caught, so malformed input and a rejected spec
            // both reach the caller as null.
            return try { fromJson(JSONObject(json)) } catch (_: Exception) { null }
        }

        fun fromJson(o: JSONObject): PollSpec? {
            val id = o.str("id")
            val url = o.str("url")
            // A blank id, or a url refused by LiveDebug.urlAllowed, rejects the whole spec.
            if (id.isBlank() || !LiveDebug.urlAllowed(url)) return null
            // Case-insensitive, so "post" becomes "POST". Any other value, including a missing
            // one, becomes "GET".
            val method = if (o.str("method").equals("POST", true)) "POST" else "GET"
            val headers = o.optJSONObject("headers").toStringMap()
            // The interval is floored at LIVE_MIN_POLL_S. Role is "client" unless the value is
            // exactly "driver". stopAfterInactive defaults to 2 and is at least 1, so 0 becomes 1.
            return PollSpec(
                id = id, url = url, method = method, headers = headers,
                intervalS = o.optInt("interval_s", LIVE_DEFAULT_POLL_S).coerceAtLeast(LIVE_MIN_POLL_S),
                role = if (o.str("role") == "driver") "driver" else "client",
                stopAfterInactive = o.optInt("stop_after_inactive", 2).coerceAtLeast(1),
            )
        }
    }
}
