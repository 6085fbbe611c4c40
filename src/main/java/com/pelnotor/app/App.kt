/*
 * Sets up process-wide state when the application starts. It stores itself as the singleton that
 * `getInstance` returns and registers six notification channels. It also starts loading
 * `AppConfig` on a background IO coroutine, so `onCreate` returns before the load finishes and any
 * load failure is swallowed. Channel setup also deletes the legacy live-service channel and
 * cancels stray live-tracking notifications, apart from the live card.
 */
package com.pelnotor.app

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import com.pelnotor.app.config.AppConfig
import com.pelnotor.app.live.LiveCards
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Assigned first so that code reached later in startup can already call getInstance.
        instance = this
        createChannels()
        // The scope is not kept anywhere, so nothing cancels this load. Code that reads AppConfig
        // early may still see it unloaded.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try { AppConfig.load(this@App) } catch (_: Exception) {}
        }
    }

    private fun createChannels() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val notifAttrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        val defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Android fixes a channel's importance, sound and vibration once it exists, so changing
        // these values has no effect on installs that already created the channel.
        val orders = NotificationChannel(CH_ORDERS, getString(R.string.channel_orders), NotificationManager.IMPORTANCE_HIGH).apply {
            enableVibration(true); setSound(defaultSound, notifAttrs); lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        val chat = NotificationChannel(CH_CHAT, getString(R.string.channel_chat), NotificationManager.IMPORTANCE_HIGH).apply {
            enableVibration(true); setSound(defaultSound, notifAttrs)
        }
        val def = NotificationChannel(CH_DEFAULT, getString(R.string.channel_default), NotificationManager.IMPORTANCE_DEFAULT)
        // «Live tracking» — silent channel: no sound, no vibration, no badge, visible on the lock screen.
        val live = NotificationChannel(CH_LIVE, getString(R.string.channel_live), NotificationManager.IMPORTANCE_DEFAULT).apply {
            setSound(null, null); enableVibration(false); setShowBadge(false); lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        // Drop the legacy channel so it doesn't linger in system settings.
        try { nm.deleteNotificationChannel(CH_LIVE_SERVICE_OLD) } catch (_: Exception) {}
        // Cancel leftover "Live tracking" notifications, keeping only the live card (LiveCards.NOTIF_ID).
        try { for (sb in nm.activeNotifications) if (sb.notification.channelId == CH_LIVE && sb.id != LiveCards.NOTIF_ID) nm.cancel(sb.id) } catch (_: Exception) {}

        // Brand channels with their own sounds.
        val pkg = packageName
        val brandAttrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // «New order»
        val newOrder = NotificationChannel(CH_NEW_ORDER, getString(R.string.channel_new_order),
            NotificationManager.IMPORTANCE_HIGH).apply {
            description = getString(R.string.channel_new_order_desc)
            enableVibration(true)
            // The pattern alternates wait and vibrate times in milliseconds: no delay, then three
            // 600 ms pulses separated by 250 ms pauses.
            vibrationPattern = longArrayOf(0, 600, 250, 600, 250, 600)
            // The URI names a raw resource in this package, so the rw_new_order file must exist in
            // res/raw or the channel has no valid sound.
            setSound(Uri.parse("android.resource://$pkg/raw/rw_new_order"), brandAttrs)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        // «Order cancelled»
        val orderCancelled = NotificationChannel(CH_ORDER_CANCELLED, getString(R.string.channel_order_cancelled),
            NotificationManager.IMPORTANCE_HIGH).apply {
            description = getString(R.string.channel_order_cancelled_desc)
            enableVibration(true)
            vibrationPattern = longArrayOf(0, 400, 200, 400)
            setSound(Uri.parse("android.resource://$pkg/raw/rw_order_cancelled"), brandAttrs)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        // All six channels are registered in one call, after the cleanup above.
        nm.createNotificationChannels(listOf(orders, chat, def, live, newOrder, orderCancelled))
    }

    companion object {
        const val CH_ORDERS = "orders"
        const val CH_CHAT = "chat"
        const val CH_DEFAULT = "default"
        const val CH_LIVE = "live"
        const val CH_LIVE_SERVICE_OLD = "live_service" // legacy — deleted at startup
        const val CH_NEW_ORDER = "new_order"
        const val CH_ORDER_CANCELLED = "order_cancelled"
        private lateinit var instance: App
        /**
         * Throws if called before onCreate has set instance, because the lateinit field is still
         * uninitialized.
         */
        fun getInstance(): App = instance
    }
}
