package com.pelnotor.app.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.pelnotor.app.MainActivity
import com.pelnotor.app.R
import com.pelnotor.app.store.SecureStore
import org.json.JSONObject
import java.util.UUID

/**
 * Builds and posts a notification from a JSON spec
 * {title, body, tag, url, channel, sticky}.
 *
 * Any failure, a missing notification permission, disabled notifications or
 * a blocked channel makes [show] return false.
 */
internal object Notifier {
    private const val TAG = "RwNotifier"

    // Channel ids a push may target; anything else falls back to "default".
    private val KNOWN_CHANNELS = setOf("orders", "chat", "default", "new_order", "order_cancelled")

    /**
     * Build + post the notification for one push. Returns true ONLY when
     * shown (the caller then acks nid/ch="app").
     */
    fun show(ctx: Context, specJson: String): Boolean {
        return try {
            val app = ctx.applicationContext
            val spec = JSONObject(specJson)
            val title = spec.optString("title", "")
            val body = spec.optString("body", "")
            // Nothing to show when both are blank; returning false here also means the push is
            // never acked.
            if (title.isBlank() && body.isBlank()) return false
            // The runtime notification permission exists only from API 33.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                app.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) return false
            // This check applies on every API level, because the user can switch off all of the
            // app's notifications without revoking any permission.
            if (!NotificationManagerCompat.from(app).areNotificationsEnabled()) return false
            val tag = spec.optString("tag", "")
            val url = spec.optString("url", "")
            val sticky = spec.optBoolean("sticky", false)
            // The channel is resolved before the Builder because NotificationCompat.Builder needs
            // a channel id. A push naming an unknown or never-created channel is still shown, on
            // "default".
            val channel = pickChannel(app, spec.optString("channel", "default"))
            if (channelBlocked(app, channel)) return false
            // Same tag -> same id, so a repeat push updates in place.
            val notifId = (if (tag.isNotEmpty()) tag else title + body + System.nanoTime()).hashCode()
            // Tap opens MainActivity; the deep link rides the "open_url" extra.
            val openIntent = Intent(app, MainActivity::class.java).apply {
                action = Intent.ACTION_MAIN
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
                if (url.isNotEmpty()) putExtra("open_url", url)
            }
            // The request code is notifId, so each notification gets its own PendingIntent.
            // Intents that differ only in extras would otherwise share one. FLAG_UPDATE_CURRENT
            // makes a repeat push with the same tag carry its new "open_url".
            val pending = PendingIntent.getActivity(
                app, notifId, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Sticky notifications stay after a tap and cannot be swiped away. Non-sticky ones are
            // dismissed when tapped.
            val builder = NotificationCompat.Builder(app, channel)
                .setSmallIcon(R.drawable.ic_stat_pelnotor)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pending)
                .setAutoCancel(!sticky)
                .setOngoing(sticky)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            builder.setCategory(
                when (channel) {
                    "chat" -> NotificationCompat.CATEGORY_MESSAGE
                    "orders" -> NotificationCompat.CATEGORY_STATUS
                    else -> NotificationCompat.CATEGORY_EVENT
                }
            )
            // Priority only matters below API 26; on newer devices the channel's importance
            // decides. "default" keeps the builder's normal priority.
            if (channel != "default") {
                @Suppress("DEPRECATION")
                builder.priority = NotificationCompat.PRIORITY_HIGH
            }
            // Notification-shade reply (chat only); a failure there only
            // drops the action, the notification is still posted.
            if (channel == "chat") addReplyAction(app, builder, notifId, url)
            // A failure in notify() is caught below and reported as false, so the caller never
            // acks a notification that was not posted.
            NotificationManagerCompat.from(app).notify(notifId, builder.build())
            true
        } catch (th: Throwable) {
            // Only the exception type is logged.
            Log.w(TAG, "show failed: ${th.javaClass.simpleName}")
            false
        }
    }

    /**
     * Adds an inline RemoteInput reply action handled by [ReplyReceiver].
     * Skipped when no reply auth is stored or the url resolves to no reply
     * path; the tap still opens the app.
     */
    private fun addReplyAction(
        app: Context,
        builder: NotificationCompat.Builder,
        notifId: Int,
        url: String
    ) {
        try {
            // With no stored reply auth the notification keeps only its tap action.
            val u = SecureStore.get(app, "rw.reply_auth") ?: return
            if (u.isBlank()) return
            // Malformed auth JSON still gives an empty userId, and ReplyTargets.resolve decides
            // whether that yields a path.
            val userId = try {
                JSONObject(u).optString("u")
            } catch (_: Throwable) {
                ""
            }
            val apiPath = ReplyTargets.resolve(url, userId) ?: return
            val input = RemoteInput.Builder("reply_text")
                .setLabel(app.getString(R.string.reply_hint))
                .build()
            // Deriving the request code from notifId gives each notification its own reply intent.
            // With FLAG_UPDATE_CURRENT, re-posting the same tag replaces the extras, including a
            // fresh "cmid".
            val pi = PendingIntent.getBroadcast(
                app, notifId xor 0x5EED,
                Intent(app, ReplyReceiver::class.java).apply {
                    action = "com.pelnotor.app.push.REPLY"
                    putExtra("api_path", apiPath)
                    putExtra("open_url", url)
                    putExtra("notif_id", notifId)
                    putExtra("channel", "chat")
                    // Client message id for this reply action.
                    putExtra(
                        "cmid",
                        UUID.randomUUID().toString().replace("-", "")
                    )
                },
                // The RemoteInput needs a mutable PendingIntent.
                PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // From API 31 the system can only write the typed reply into the intent
                        // when it is explicitly mutable. Older levels need no flag for this.
                        @Suppress("InlinedApi")
                        PendingIntent.FLAG_MUTABLE
                    } else 0)
            )
            builder.addAction(
                NotificationCompat.Action.Builder(
                    R.drawable.ic_stat_pelnotor,
                    app.getString(R.string.reply_action),
                    pi
                )
                    .addRemoteInput(input)
                    .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                    .setShowsUserInterface(false)
                    .build()
            )
        } catch (th: Throwable) {
            Log.w(TAG, "reply action: ${th.javaClass.simpleName}")
        }
    }

    /**
     * A channel the user set to importance NONE counts as blocked, even while
     * `areNotificationsEnabled()` reads true.
     */
    private fun channelBlocked(app: Context, channel: String): Boolean {
        return try {
            val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // A channel that does not exist (null) counts as not blocked. Where the call itself is
            // unavailable or throws, the catch also returns false and the post is attempted.
            nm.getNotificationChannel(channel)?.importance ==
                NotificationManager.IMPORTANCE_NONE
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Unknown channel ids, or known ones that were never created, fall back
     * to "default".
     */
    private fun pickChannel(app: Context, wanted: String): String {
        // Only allow-listed ids are looked up, so a push cannot pick an arbitrary channel.
        if (wanted !in KNOWN_CHANNELS) return "default"
        return try {
            val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(wanted) != null) wanted else "default"
        } catch (_: Throwable) {
            "default"
        }
    }
}
