package com.pelnotor.app.live

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Foreground-сервис «живой» карты: держит уведомление, пока
 * [LiveCards.visibleCard] есть что показывать, и синхронизирует
 * [LivePoller] со снимком [LiveCards.pollSnapshot].
 *
 * Рисует карту, пока он [LiveCards.cardHolder]; при остановке, если карту
 * держит трек-сервис ([LiveCards.trackHolder]), оставляет уведомление ему.
 */
class LiveCardService : Service(), LiveCards.Holder {

    private var poller: LivePoller? = null
    private val main = Handler(Looper.getMainLooper())
    private var foregroundStarted = false
    private var stopping = false
    /**
     * SupervisorJob keeps one failed child from cancelling the rest of the poller's work; the
     * scope lives until onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    @Volatile
    private var renderQueued = false
    private var watchdogArmed = false

    companion object {
        private const val NOTIFICATION_ID = LiveCards.NOTIF_ID

        /** Период сторожа: если карта есть, уведомления разрешены, а нашей
         *  строки в шторке нет — перерисовать. */
        private const val WATCHDOG_MS = 8_000L

        /** true, пока сервис держит карту. */
        @Volatile
        var running = false
            private set

        /** Поднять сервис; если старт foreground-сервиса не удался —
         *  показать карту без сервиса ([LiveCards.postWithoutService]). */
        fun start(ctx: Context) {
            val app = ctx.applicationContext
            try {
                // On newer Android this can throw when the app may not start a foreground service
                // from the background; the catch then shows the card without the service.
                ContextCompat.startForegroundService(
                    app,
                    Intent(app, LiveCardService::class.java),
                )
            } catch (_: Exception) {
                // Сервис не стартовал — постим карту напрямую.
                LiveCards.postWithoutService(app)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        poller = LivePoller(applicationContext, scope)
        attach()
    }

    private fun attach() {
        running = true
        LiveCards.cardHolder = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start command can arrive after shutdown() but before the service is destroyed;
        // re-attach so the card is drawn again and not dropped.
        if (stopping) {
            stopping = false
            attach()
        }
        LiveCards.ensureLoaded(this)
        renderNow()
        // After the system kills the process it recreates the service with a null intent, and the
        // intent is not used.
        return START_STICKY
    }

    /** Переотрисовать; несколько вызовов подряд схлопываются в одну отрисовку. */
    override fun refresh() {
        if (renderQueued) return
        renderQueued = true
        main.post {
            renderQueued = false
            renderNow()
        }
    }

    override fun restore() {
        main.post { renderNow() }
    }

    private fun renderNow() {
        // Once shutdown() has run, nothing is drawn until onStartCommand clears the flag.
        if (stopping) return
        val nm = getSystemService(NotificationManager::class.java)
        // Решение «что показывать» — в LiveCards.visibleCard().
        val spec = LiveCards.visibleCard()

        if (spec == null) {
            // Карты нет: foreground всё равно нужно поднять (контракт
            // startForegroundService), затем сразу остановиться.
            if (!foregroundStarted) {
                // The placeholder exists only to meet the startForeground obligation before
                // shutdown().
                post(nm, LiveCardRenderer.build(this, LiveCardSpec.placeholder(this)))
            }
            // Polls still pending are handed to the worker, because the service is about to stop.
            if (LiveCards.hasPolls()) LiveCheckWorker.checkSoon(this)
            shutdown(); return
        }
        if (!LiveCards.notificationsEnabled(this)) {
            // Уведомления запрещены: поднять foreground, если ещё нет, и остановиться.
            if (!foregroundStarted) post(nm, LiveCardRenderer.build(this, spec))
            shutdown(); return
        }

        // The poller follows the current poll set on every render, so it starts and stops with the
        // card.
        poller?.sync(LiveCards.pollSnapshot())

        // Removes a push about the same order first, so the card does not show twice in the shade.
        LiveCards.cancelPushOfSameOrder(nm)
        post(nm, LiveCardRenderer.build(this, spec))
        armWatchdog()
    }

    private fun post(nm: NotificationManager, n: Notification) {
        if (!foregroundStarted) {
            try {
                // API 34 requires an explicit foreground service type, and it must match the
                // manifest declaration.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(
                        NOTIFICATION_ID, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
                    )
                } else {
                    startForeground(NOTIFICATION_ID, n)
                }
                // Only set on success; after a failure the next render tries startForeground
                // again.
                foregroundStarted = true
            } catch (_: Exception) {
                // startForeground отклонён — постим обычным уведомлением.
                try {
                    nm.notify(NOTIFICATION_ID, n)
                } catch (_: Exception) {
                }
            }
        } else {
            // Уже foreground — штатно.
            try {
                nm.notify(NOTIFICATION_ID, n)
            } catch (_: Exception) {
            }
        }
    }

    private val watchdog = object : Runnable {
        override fun run() {
            // Clear first so armWatchdog() at the end can schedule the next run.
            watchdogArmed = false
            if (stopping) return
            try {
                val nm = getSystemService(NotificationManager::class.java)
                // Есть что показывать и уведомления разрешены, а нашей
                // строки нет — перерисовать.
                if (LiveCards.visibleCard() != null &&
                    LiveCards.notificationsEnabled(this@LiveCardService) &&
                    !LiveCards.isPosted(nm)
                ) {
                    renderNow()
                }
            } catch (_: Exception) {
            }
            // Re-armed even after an exception; the loop ends only through stopping or
            // removeCallbacks.
            armWatchdog()
        }
    }

    private fun armWatchdog() {
        if (watchdogArmed || stopping) return
        watchdogArmed = true
        main.postDelayed(watchdog, WATCHDOG_MS)
    }

    /** Снять foreground и остановить сервис. Если карту держит трек-сервис —
     *  уведомление не убираем и отдаём ему на перерисовку, иначе гасим. */
    private fun shutdown() {
        stopping = true
        running = false
        // Another holder may already have taken the slot, so only our own reference is cleared.
        if (LiveCards.cardHolder === this) LiveCards.cardHolder = null
        main.removeCallbacks(watchdog)
        watchdogArmed = false
        poller?.stop()
        val holder = LiveCards.trackHolder
        if (holder != null) {
            // DETACH leaves the notification visible; the track service redraws it through
            // restore().
            stopForeground(STOP_FOREGROUND_DETACH)
            holder.restore()
        } else {
            stopForeground(STOP_FOREGROUND_REMOVE)
            try {
                getSystemService(NotificationManager::class.java).cancel(NOTIFICATION_ID)
            } catch (_: Exception) {
            }
        }
        // A restart after shutdown must call startForeground again.
        foregroundStarted = false
        stopSelf()
    }

    override fun onDestroy() {
        running = false
        main.removeCallbacks(watchdog)
        if (LiveCards.cardHolder === this) LiveCards.cardHolder = null
        poller?.stop()
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
