package com.pelnotor.app.push

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pelnotor.app.config.AppConfig
import com.pelnotor.app.live.LiveCards
import com.pelnotor.app.net.Http
import org.json.JSONObject

/**
 * FirebaseMessagingService — the FCM entrypoint. Data messages are shown via
 * [Notifier], shown ones are acked to their ack URL, and any live-card
 * payload is handed to [LiveCards].
 */
class PushService : FirebaseMessagingService() {
    companion object {
        private const val TAG = "RwPushService"
        /**
         * A nid must be exactly 32 lowercase hex characters, the shape of a UUID with its dashes
         * removed.
         */
        private val NID_RE = Regex("^[a-f0-9]{32}$")
        // Data keys copied into the notification spec.
        private val SPEC_KEYS = listOf("title", "body", "tag", "url", "channel")

        // In-process dedupe of identical tag/body pushes within DEDUPE_MS.
        private const val DEDUPE_MS = 10_000L
        private val seen = HashMap<String, Long>()

        @Synchronized
        private fun isDuplicate(key: String): Boolean {
            val now = System.currentTimeMillis()
            // Pruning first keeps the map limited to keys seen in the last 10 s.
            seen.entries.removeAll { now - it.value > DEDUPE_MS }
            val prev = seen[key]
            // Duplicates do not refresh the stored time, so the window counts from the first shown
            // push. With a first push at t=0, a repeat at 9,999 ms is dropped and one at 10,001 ms
            // is shown.
            if (prev != null && now - prev <= DEDUPE_MS) return true
            seen[key] = now
            return false
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Initializes Firebase on service start, so a process woken by FCM has a FirebaseApp
        // before register has run.
        PushRegistrar.ensureInit(applicationContext)
    }

    override fun onNewToken(token: String) {
        try {
            PushRegistrar.saveAndEmit(applicationContext, token)
        } catch (th: Throwable) {
            Log.w(TAG, "onNewToken: ${th.javaClass.simpleName}")
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        try {
            val data = message.data
            val tag = data["tag"].orEmpty()
            val body = data["body"].orEmpty()
            // Pushes with neither tag nor body are never deduplicated.
            if ((tag.isNotEmpty() || body.isNotEmpty()) && isDuplicate("$tag|$body")) return
            // A push with neither title nor body shows nothing but still reaches LiveCards below.
            if (!data["title"].isNullOrBlank() || body.isNotBlank()) {
                val spec = JSONObject()
                for (k in SPEC_KEYS) data[k]?.let { spec.put(k, it) }
                // "sticky" arrives as a string; parse it case-insensitively.
                data["sticky"]?.let { spec.put("sticky", it.equals("true", ignoreCase = true)) }
                val notified = Notifier.show(applicationContext, spec.toString())
                if (notified) ackShown(data["nid"].orEmpty(), data["ack_url"].orEmpty())
            }
            // Has its own catch, so a live-card failure never affects the notification or the ack
            // already sent.
            try {
                LiveCards.onPush(applicationContext, data["live_card"])
            } catch (th: Throwable) {
                Log.w(TAG, "live_card: ${th.javaClass.simpleName}")
            }
        } catch (th: Throwable) {
            Log.w(TAG, "onMessageReceived: ${th.javaClass.simpleName}")
        }
    }

    /** POST {nid, ch:"app"} to the ack URL, only when the nid is well-formed
     *  and the URL passes the config's allow check. */
    private fun ackShown(nid: String, ackUrl: String) {
        try {
            if (!nid.matches(NID_RE) || ackUrl.isBlank()) return
            if (!AppConfig.cached(applicationContext).isAllowedUrl(ackUrl)) return
            Http.postJson(ackUrl, emptyMap(), JSONObject().put("nid", nid).put("ch", "app").toString(), 8)
        } catch (th: Throwable) {
            Log.w(TAG, "ack: ${th.javaClass.simpleName}")
        }
    }
}
