/*
 * Describes one card button and serializes it to a JSON object.
 */
package com.pelnotor.app.live

import org.json.JSONObject

data class LiveAction(
    val id: String,
    val label: String,
    val call: String?,
    val url: String?,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("label", label)
        // A null call or url leaves its key out of the JSON.
        call?.let { put("call", it) }
        url?.let { put("url", it) }
    }
}
