package com.pelnotor.app

import com.pelnotor.app.store.SecureStore
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Native→web event bus.
 *
 * Events are queued (up to MAX_QUEUE, dropping the oldest) and handed to the attached activity,
 * which flushes them in order. Each payload is stored as a JavaScript literal of its JSON.
 * `push.token` is also persisted natively so it is kept even if no page is ever attached.
 */
object Events {

    const val TOKEN_KEY = "rw.push_token"   // SecureStore key for the push token
    private const val MAX_QUEUE = 50
    private const val MAX_AGE_MS = 5 * 60_000L       // drop queued events older than five minutes

    /**
     * Held weakly so the bus never keeps a destroyed activity alive. It is volatile because it is
     * written on the UI thread and read from any thread.
     */
    @Volatile private var ref: WeakReference<MainActivity>? = null
    private val queue = ArrayDeque<Pending>()

    private class Pending(val name: String, val literal: String, val ts: Long)

    // MainActivity hooks.
    internal fun attach(activity: MainActivity) { ref = WeakReference(activity) }
    /**
     * Only clears the reference if it is still this activity. A late detach from an old activity
     * must not unhook a newer one.
     */
    internal fun detach(activity: MainActivity) { if (ref?.get() === activity) ref = null }

    /** Emit an event to the web. `push.token` is always persisted, even with no page attached. */
    fun emit(name: String, payload: JSONObject) {
        if (name == "push.token") {
            val tok = payload.optString("token", "")
            // Blank tokens are never stored. The write runs on its own thread so the caller is not
            // blocked.
            if (tok.isNotBlank()) Thread { SecureStore.put(App.getInstance(), TOKEN_KEY, tok) }.start()
        }
        post(name, payload.toString())
    }

    /** Queue an event (literal = JS literal of its JSON payload) and flush if a page is attached. */
    fun post(name: String, payloadJson: String) {
        synchronized(queue) {
            queue.addLast(Pending(name, literal(payloadJson), System.currentTimeMillis()))
            // The oldest events go first: the 51st post drops the earliest one.
            while (queue.size > MAX_QUEUE) queue.removeFirst()
        }
        // Called outside the lock. With no attached activity, events stay queued until a later
        // flush.
        flush()
    }

    /** Asks the attached activity, if any, to flush queued events on the UI thread. */
    fun flush() {
        val activity = ref?.get() ?: return
        activity.runOnUiThread { activity.flushEvents() }
    }

    /** Returns not-yet-too-old queued events as (name, literal) pairs and clears the queue. */
    internal fun drain(): List<Pair<String, String>> {
        val now = System.currentTimeMillis()
        synchronized(queue) {
            // Stale events are dropped here, not at enqueue time. An event queued 6 minutes ago is
            // discarded, while one queued 4 minutes ago is delivered.
            val out = queue.filter { now - it.ts <= MAX_AGE_MS }.map { it.name to it.literal }
            queue.clear()
            return out
        }
    }

    /**
     * Turns a JSON payload into a JS expression: `null` for null / JSON null, a quoted string for
     * a JSON string, and the JSON text otherwise (unparsable input becomes `{}`). Escapes the
     * U+2028/U+2029 line terminators.
     */
    private fun literal(json: String): String {
        // Unparsable input falls back to an empty object, so the result is always a valid
        // expression.
        val v = try { JSONTokener(json).nextValue() } catch (_: Exception) { JSONObject() }
        val body = when {
            v == null || v == JSONObject.NULL -> "null"
            v is JSONObject || v is JSONArray -> v.toString()
            v is String -> JSONObject.quote(v)
            else -> v.toString()
        }
        // JSON string values may contain raw U+2028/U+2029, which terminate a JS string *literal*.
        return body.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
    }
}
