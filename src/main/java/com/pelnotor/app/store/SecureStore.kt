package com.pelnotor.app.store

import android.content.Context
import android.content.SharedPreferences

/**
 * Small string store in the app's private storage (MODE_PRIVATE preferences, which no other app
 * can read); values stay across restarts. Holds the push token, the reply auth, live cards and
 * polls, and the tracking spec.
 */
object SecureStore {
    private const val PREFS = "rw_secure_store"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun get(ctx: Context, key: String): String? = prefs(ctx).getString(key, null)

    fun put(ctx: Context, key: String, value: String) {
        prefs(ctx).edit().putString(key, value).apply()
    }

    fun remove(ctx: Context, key: String) {
        prefs(ctx).edit().remove(key).apply()
    }
}
