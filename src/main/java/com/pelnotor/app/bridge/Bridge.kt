package com.pelnotor.app.bridge

import android.webkit.JavascriptInterface
import com.pelnotor.app.Events
import com.pelnotor.app.MainActivity
import com.pelnotor.app.live.LiveCards
import com.pelnotor.app.live.str
import com.pelnotor.app.push.PushRegistrar
import com.pelnotor.app.push.ReplyReceiver
import com.pelnotor.app.store.SecureStore
import com.pelnotor.app.track.Tracking
import org.json.JSONArray
import org.json.JSONObject

/**
 * The page's way in: `AppBridge.call(name, json)`. Queries answer with a JSON string; jobs that
 * end later answer through [Events].
 */
class Bridge(private val activity: MainActivity) {
    private val app = activity.applicationContext

    @JavascriptInterface
    fun call(name: String, arg: String?): String {
        val json = arg.orEmpty()
        return when (name) {
            "permissions.status" -> Permissions.status(app).toString()
            "permissions.request" -> {
                val names = try { JSONArray(json) } catch (_: Exception) { JSONArray() }
                val list = (0 until names.length()).map { names.optString(it) }
                activity.runOnUiThread {
                    Permissions.request(activity, list) { Events.emit("permissions.result", it) }
                }
                ""
            }
            "push.register" -> { Thread { PushRegistrar.register(app) }.start(); "" }
            "push.token" -> JSONObject().put("token", SecureStore.get(app, Events.TOKEN_KEY) ?: JSONObject.NULL).toString()
            "push.reply_auth" -> {
                if (json.isBlank()) SecureStore.remove(app, ReplyReceiver.AUTH_KEY)
                else SecureStore.put(app, ReplyReceiver.AUTH_KEY, json)
                ""
            }
            "live.set" -> { LiveCards.set(app, json); "" }
            "live.clear" -> { LiveCards.clear(app, id(json)); "" }
            "live.bind" -> { LiveCards.bindPoll(app, json); "" }
            "live.unbind" -> { LiveCards.unbind(app, id(json)); "" }
            "tracking.start" -> Tracking.start(app, json).toString()
            "tracking.stop" -> { Tracking.stop(app); "" }
            "tracking.status" -> Tracking.status().toString()
            else -> ""
        }
    }

    /** `{"id": ...}`; no id means all. */
    private fun id(json: String): String? =
        try { JSONObject(json).str("id").ifBlank { null } } catch (_: Exception) { null }

    companion object {
        const val NAME = "AppBridge"
    }
}
