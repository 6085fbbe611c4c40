/*
 * Handles a reply typed into a notification. onReceive checks the reply text and target path from
 * the intent extras, then hands the network call to a background thread that goAsync keeps alive.
 * send reads the stored credentials, checks the base address against the config and posts the text
 * as JSON; only a 2xx status counts as success. finishNote then posts the result under the
 * incoming notification id, so it takes that notification's place, and tapping it opens
 * MainActivity with the optional link.
 */
package com.pelnotor.app.push

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.pelnotor.app.MainActivity
import com.pelnotor.app.R
import com.pelnotor.app.config.AppConfig
import com.pelnotor.app.net.Http
import com.pelnotor.app.store.SecureStore
import java.util.UUID
import org.json.JSONObject

/**
 * Принимает ответ, введённый прямо в уведомлении, отправляет его на бэкенд
 * и показывает итог отдельным уведомлением.
 */
class ReplyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != ACTION_REPLY) return
        val app = context.applicationContext
        val path = intent.getStringExtra(EXTRA_PATH).orEmpty()
        val open = intent.getStringExtra(EXTRA_OPEN).orEmpty()
        // A missing id falls back to 0, which is then used both as the notification id and as the
        // PendingIntent request code.
        val notifId = intent.getIntExtra(EXTRA_NOTIF_ID, 0)
        // A blank or missing channel falls back to "chat", the channel the result notification is
        // built on.
        val channel = intent.getStringExtra(EXTRA_CHANNEL).orEmpty().ifBlank { "chat" }
        val cmid = intent.getStringExtra(EXTRA_CMID).orEmpty()
        val text = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(KEY_TEXT)?.toString()?.trim().orEmpty()

        // Принимаем только относительные пути, оканчивающиеся на /messages или /send.
        if (text.isEmpty() || !path.startsWith("/") ||
            !path.endsWith("/messages") && !path.endsWith("/send")
        ) {
            // Reached when the text is blank, the path is not absolute, or the path ends in
            // neither suffix. Because && binds tighter than ||, "/support/messages" with text "ok"
            // passes, while "support/messages" fails.
            finishNote(app, notifId, channel, open, ok = false)
            return
        }

        // goAsync keeps the broadcast pending after onReceive returns, so the thread can do
        // network work. The finally block must call finish exactly once, even when sending or
        // posting the notification throws.
        val pending = goAsync()
        Thread {
            try {
                // Any exception from send, including malformed stored JSON, becomes a failure
                // result instead of escaping the thread.
                val status = try {
                    // Ключ идемпотентности: cmid из уведомления, иначе случайный.
                    val key = cmid.ifBlank { UUID.randomUUID().toString().replace("-", "") }
                    send(app, path, text, key)
                } catch (e: Throwable) {
                    // Only the exception class name is logged.
                    Log.w(TAG, "reply: ${e.javaClass.simpleName}")
                    false
                }
                try {
                    finishNote(app, notifId, channel, open, ok = status)
                } catch (e: Throwable) {
                    Log.w(TAG, "note: ${e.javaClass.simpleName}")
                }
            } finally {
                pending.finish()
            }
        }.start()
    }

    private fun send(app: Context, path: String, text: String, cmid: String): Boolean {
        // Without stored auth no request is made, and the caller shows a failure note.
        val auth = SecureStore.get(app, AUTH_KEY) ?: return false
        val j = JSONObject(auth)
        val token = j.optString("")
        val base = j.optString("").trimEnd(*charArrayOf())
        // The token is sent only when it is present and the base address uses https.
        if (token.isBlank() || !base.startsWith("https://")) return false
        // Токен уходит только на адрес, разрешённый конфигом.
        if (!AppConfig.cached(app).isAllowedUrl(base)) return false
        // The text is capped at 2000 characters and the idempotency key at 64, so a long reply is
        // cut short rather than rejected.
        val body = JSONObject()
            .put("text", text.take(2000))
            .put("client_message_id", cmid.take(64))
            .toString()
        val (code, _) = Http.postJson(
            base + path,
            mapOf("Authorization" to "Bearer $token", "Accept" to "application/json"),
            body, 20,
        )
        // Only the status code matters and the response body is discarded, so a 3xx or 4xx counts
        // as failure.
        return code in 200..299
    }

    /** Показывает итог отправки; нажатие открывает приложение. */
    private fun finishNote(app: Context, notifId: Int, channel: String, open: String, ok: Boolean) {
        val launch = Intent(app, MainActivity::class.java).apply {
            action = Intent.ACTION_MAIN
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            if (open.isNotEmpty()) putExtra(EXTRA_OPEN, open)
        }
        // Using notifId as the request code keeps PendingIntents for different notifications
        // apart. FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the
        // same code.
        val pi = PendingIntent.getActivity(
            app, notifId, launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // A success note dismisses itself after 4000 ms. A failure note stays until tapped, and
        // auto-cancel then removes it.
        val note = NotificationCompat.Builder(app, channel)
            .setSmallIcon(R.drawable.ic_stat_pelnotor)
            .setContentTitle(app.getString(R.string.app_name))
            .setContentText(app.getString(if (ok) R.string.reply_sent else R.string.reply_failed))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .apply { if (ok) setTimeoutAfter(4_000) }
            .build()
        // Posting under notifId replaces any notification already shown with that id.
        NotificationManagerCompat.from(app).notify(notifId, note)
    }

    companion object {
        const val ACTION_REPLY = "com.pelnotor.app.push.REPLY"
        const val KEY_TEXT = "reply_text"
        const val EXTRA_PATH = "api_path"
        const val EXTRA_OPEN = "open_url"
        const val EXTRA_NOTIF_ID = "notif_id"
        const val EXTRA_CHANNEL = "channel"
        const val EXTRA_CMID = "cmid"

        const val AUTH_KEY = "rw.reply_auth"
        private const val TAG = "RwReply"
    }
}
