/*
 * Makes sure a default FirebaseApp exists, then fetches the FCM token. [register] first calls
 * [ensureInit], which builds the app from the cached fcm config under [lock]. It then asks
 * FirebaseMessaging for the token asynchronously and reports the result as an event. [saveAndEmit]
 * is shared with PushService.onNewToken, so stored and emitted tokens follow the same path, and
 * failures become push.unavailable reasons.
 */
package com.pelnotor.app.push

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.pelnotor.app.Events
import com.pelnotor.app.config.AppConfig
import com.pelnotor.app.store.SecureStore
import org.json.JSONObject

/**
 * FCM token plumbing: store the current token (SecureStore "push.token") and
 * emit push.token, or push.unavailable with a reason.
 */
object PushRegistrar {
    private const val TAG = "RwPush"
    /**
     * Guards ensureInit so that PushService.onCreate and register can't both see an empty app list
     * and initialize at the same time.
     */
    private val lock = Any()
    const val TOKEN_KEY = "push.token"

    /**
     * Idempotent FirebaseApp.initializeApp from the cached fcm config.
     * Returns null on success, or the reason for a later push.unavailable.
     */
    internal fun ensureInit(ctx: Context): String? = synchronized(lock) {
        try {
            val app = ctx.applicationContext
            if (FirebaseApp.getApps(app).isEmpty()) {
                val fcm = AppConfig.cached(app).fcm
                // Only these three fields are required; a blank senderId still reaches the
                // builder.
                if (fcm.projectId.isBlank() || fcm.appId.isBlank() || fcm.apiKey.isBlank()) {
                    "no_config"
                } else {
                    FirebaseApp.initializeApp(
                        app,
                        FirebaseOptions.Builder()
                            .setProjectId(fcm.projectId)
                            .setApplicationId(fcm.appId)
                            .setApiKey(fcm.apiKey)
                            .setGcmSenderId(fcm.senderId)
                            .build()
                    )
                    null
                }
            } else null
        } catch (_: IllegalStateException) {
            // initializeApp throws this when a default app already exists, so an existing app
            // counts as success.
            if (FirebaseApp.getApps(ctx.applicationContext).isEmpty()) "init_failed" else null
        } catch (th: Throwable) {
            Log.w(TAG, "init failed: ${th.javaClass.simpleName}")
            "init_failed"
        }
    }

    /**
     * Request + cache the current token. Emits push.token when one arrives
     * (FirebaseMessagingService.onNewToken covers rotation in PushService), or
     * push.unavailable so the frontend can stop expecting a token.
     */
    fun register(ctx: Context) {
        try {
            val reason = ensureInit(ctx)
            if (reason != null) {
                unavailable(reason)
                return
            }
            val app = ctx.applicationContext
            // FirebaseMessaging.getInstance needs the default app, hence ensureInit first;
            // register returns before this callback runs.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                try {
                    // Reading result on a failed task would throw, so a failed or cancelled task
                    // maps to null and then to "token_failed".
                    val token = task.takeIf { it.isSuccessful }?.result
                    if (token.isNullOrBlank()) unavailable("token_failed")
                    else saveAndEmit(app, token)
                } catch (th: Throwable) {
                    // A throw here is only logged and emits no push.unavailable.
                    Log.w(TAG, "token callback: ${th.javaClass.simpleName}")
                }
            }
        } catch (th: Throwable) {
            Log.w(TAG, "register: ${th.javaClass.simpleName}")
            // Anything thrown before the listener is attached, including getInstance, is reported
            // as "init_failed".
            unavailable("init_failed")
        }
    }

    internal fun saveAndEmit(ctx: Context, token: String) {
        // Storing and emitting are caught separately, so a store failure still emits the token.
        try { SecureStore.put(ctx, TOKEN_KEY, token) }
        catch (th: Throwable) { Log.w(TAG, "store token: ${th.javaClass.simpleName}") }
        try { Events.emit("push.token", JSONObject().put("token", token)) }
        catch (th: Throwable) { Log.w(TAG, "emit token: ${th.javaClass.simpleName}") }
    }

    private fun unavailable(reason: String) {
        try { Events.emit("push.unavailable", JSONObject().put("reason", reason)) }
        catch (th: Throwable) { Log.w(TAG, "emit unavailable: ${th.javaClass.simpleName}") }
    }
}
