/*
 * Thin facade that routes live code to Http, Events and SecureStore. emit and save swallow every
 * exception, and load returns null on failure, so callers of these three never see errors from
 * them.
 */
package com.pelnotor.app.live

import android.content.Context
import com.pelnotor.app.Events
import com.pelnotor.app.net.Http
import com.pelnotor.app.store.SecureStore
import org.json.JSONObject

object Shell {
    /**
     * A timeoutS of 0 keeps the shared client's default timeouts.
     */
    fun get(url: String, headers: Map<String, String>, timeoutS: Int = 0) = Http.getJson(url, headers, timeoutS)
    fun post(url: String, headers: Map<String, String>, body: String, timeoutS: Int = 0) = Http.postJson(url, headers, body, timeoutS)
    fun emit(name: String, payload: JSONObject) { try { Events.emit(name, payload) } catch (_: Exception) {} }
    fun load(ctx: Context, key: String): String? = try { SecureStore.get(ctx, key) } catch (_: Exception) { null }
    /**
     * A null value deletes the key instead of storing anything.
     */
    fun save(ctx: Context, key: String, value: String?) {
        try { if (value == null) SecureStore.remove(ctx, key) else SecureStore.put(ctx, key, value) }
        catch (_: Exception) {}
    }
}
