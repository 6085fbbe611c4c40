/*
 * Holds one live progress snapshot and serializes it to JSON with snake_case keys.
 */
package com.pelnotor.app.live

import org.json.JSONObject

data class LiveProgress(
    val pct: Int,
    val fromLabel: String,
    val toLabel: String,
    val etaText: String,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("pct", pct).put("from_label", fromLabel)
        .put("to_label", toLabel).put("eta_text", etaText)
}
