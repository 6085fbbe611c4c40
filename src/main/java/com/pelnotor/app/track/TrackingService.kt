package com.pelnotor.app.track

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.pelnotor.app.R
import com.pelnotor.app.live.LiveCardRenderer
import com.pelnotor.app.live.LiveCardSpec
import com.pelnotor.app.live.LiveCards
import com.pelnotor.app.live.Shell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Фоновое отслеживание GPS: шлёт геоточки на endpoint из [TrackSpec], пока сервер
 * не ответит `{"stop": true}` или не кончатся права.
 *
 * Источник точек: FusedLocationProvider (GMS), с fallback на LocationManager.
 */
class TrackingService : Service(), LiveCards.Holder {

    companion object {
        // Период сторожа, который переразмещает уведомление, если оно пропало.
        private const val WATCHDOG_MS = 8_000L

        // Две неудачные авторизации подряд (401/403) — прекращаем отслеживание.
        private const val AUTH_FAIL_LIMIT = 2
    }

    private var spec: TrackSpec? = null

    /** Кулдаун событий tracking.error. */
    private var lastErrorEvent     = 0L

    private var authFailures       = 0
    private var lastFixEvent       = 0L
    private var lastAccepted       = 0L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val main  = Handler(Looper.getMainLooper())
    // Отправщик берёт только последний непрочитанный фикс.
    private val fixes = Channel<Location>(Channel.CONFLATED)
    private var senderJob: Job? = null

    private var foregroundStarted = false
    private var watchdogArmed = false

    // GMS-поставщик + колбэк — храним, чтобы снять при остановке.
    private var fusedClient: FusedLocationProviderClient? = null
    private var fusedCb: LocationCallback? = null
    // Fallback без GMS — тоже снимаем при остановке.
    private var lm: LocationManager? = null
    private var lmListener: LocationListener? = null

    // Периодически проверяет, что уведомление на месте, и переразмещает его.
    private val watchdog = Runnable {
        // The flag is cleared first so that armWatchdog at the end can schedule the next run.
        watchdogArmed = false
        if (spec == null) return@Runnable
        try {
            // The notification is re-posted only when no other card holder owns it and
            // notifications are enabled.
            if (LiveCards.cardHolder == null && LiveCards.notificationsEnabled(this)) {
                val nm = getSystemService(NotificationManager::class.java)
                if (!LiveCards.isPosted(nm)) postNotification()
            }
        } catch (_: Exception) {
        }
        armWatchdog()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val s = Tracking.loadSpec(this)
        Tracking.running = (s != null)
        val postedOk = postNotification()
        Tracking.serviceReady = true
        // Tracking starts only if the notification was posted and permission is held. Otherwise
        // the spec is cleared so it is not picked up again.
        return if (s != null && postedOk && Tracking.hasLocationPermission(this)) {
            spec = s
            LiveCards.trackHolder = this
            beginUpdates(s)
            armWatchdog()
            START_STICKY
        } else {
            if (s != null) Tracking.emitError("no_permission")
            Tracking.clearSpec(this)
            shutdown()
            START_NOT_STICKY
        }
    }

    /**
     * Разместить уведомление. Вернёт, удалось ли держать передний план — через
     * startForeground или notify. Любое исключение — не успех.
     */
    private fun postNotification(): Boolean {
        val card = LiveCards.notification(this)
            ?: LiveCardRenderer.build(this, LiveCardSpec.forTracking(getString(R.string.live_track_title), getString(R.string.live_track_text)))
        // Once in the foreground, notify with the same id replaces the existing notification.
        if (foregroundStarted) {
            // Уже на переднем плане — достаточно обновить уведомление.
            return try {
                getSystemService(NotificationManager::class.java).notify(
                    LiveCards.NOTIF_ID, card,
                )
                true
            } catch (_: Exception) {
                false
            }
        }
        return try {
            // From API 29 the foreground service type is passed as location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(LiveCards.NOTIF_ID, card, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else {
                startForeground(LiveCards.NOTIF_ID, card)
            }
            foregroundStarted = true
            true
        } catch (_: Exception) {
            false
        }
    }

    override fun refresh() = restore()

    override fun restore() {
        main.post {
            // Runs on the main thread and checks again, because the service may have been released
            // or replaced as trackHolder in the meantime.
            if (spec != null && LiveCards.trackHolder === this && LiveCards.cardHolder == null) {
                postNotification()
            }
        }
    }

    private fun armWatchdog() {
        // Keeps a single pending watchdog run, so repeated calls do not stack chains.
        if (watchdogArmed) return
        watchdogArmed = true
        main.postDelayed(watchdog, WATCHDOG_MS)
    }

    // ── слушатели местоположения ──────────────────────────────────────────────

    private fun beginUpdates(s: TrackSpec) {
        // Clears any earlier callbacks and sender first. A repeated onStartCommand would otherwise
        // register twice and run two senders.
        endUpdates()
        authFailures = 0
        // Resets the rate limit so the first fix after a restart is always accepted.
        lastAccepted = 0L

        senderJob = scope.launch {
            for (fix in fixes) send(s, fix)
        }

        // GMS недоступен или не запустился — фолбечим на нативный LocationManager.
        val interval = s.intervalS * 1000L
        if (gmsAvailable() && startFused(s, interval)) return
        startPlain(s, interval)
    }

    private fun gmsAvailable(): Boolean = try {
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) ==
            ConnectionResult.SUCCESS
    } catch (e: Exception) {
        false
    }

    /** Запрос к FusedLocationProviderClient. false — просить нативный провайдер. */
    private fun startFused(s: TrackSpec, interval: Long): Boolean = try {
        val client = LocationServices.getFusedLocationProviderClient(this)
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, interval)
            .setMinUpdateIntervalMillis(interval)
            .setMinUpdateDistanceMeters(s.minDistanceM)
            .build()
        val cb = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Only the newest location in a batched result is used.
                result.lastLocation?.let(::onFix)
            }
        }
        // Ошибка поставщика приходит асинхронно.
        client.requestLocationUpdates(request, cb, Looper.getMainLooper())
            .addOnFailureListener { e ->
                // Колбэк устарел (поставщика уже сменили или остановили) — ничего не делаем.
                if (fusedCb !== cb) return@addOnFailureListener
                // The failed client is cleared before falling back, so the stale check above drops
                // any later failure from the same callback.
                stopFused()
                if (e is SecurityException) {
                    permissionLost()
                } else {
                    startPlain(s, interval)
                }
            }
        fusedClient = client
        fusedCb = cb
        true
    } catch (e: SecurityException) {
        // Нет прав — фолбек не поможет, сервис уже остановлен.
        permissionLost()
        // This returns true even though permission was lost, so beginUpdates does not start the
        // native provider on a service that has already shut down.
        true
    } catch (e: Exception) {
        false
    }

    /** Нативный LocationManager — для телефонов без GMS. */
    private fun startPlain(s: TrackSpec, interval: Long) {
        try {
            val mgr = getSystemService(LOCATION_SERVICE) as LocationManager
            val cb = object : LocationListener {
                override fun onLocationChanged(location: Location) = onFix(location)
                @Deprecated("Deprecated in Java")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                override fun onProviderEnabled(provider: String) {}
                override fun onProviderDisabled(provider: String) {}
            }
            // The listener is stored even when no provider was enabled. endUpdates then removes a
            // listener that was never registered, and that error is caught.
            var noneEnabled = true
            for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                if (mgr.isProviderEnabled(p)) {
                    mgr.requestLocationUpdates(p, interval, s.minDistanceM, cb, Looper.getMainLooper())
                    noneEnabled = false
                }
            }
            lm = mgr
            lmListener = cb
            if (noneEnabled) {
                // Оба провайдера (GPS и сеть) выключены.
                emitError("location_disabled", 0)
            }
        } catch (e: SecurityException) {
            permissionLost()
        } catch (e: Exception) {
            emitError("start_failed", 0)
        }
    }

    private fun stopFused() {
        val c = fusedClient
        val cb = fusedCb
        if (c != null && cb != null) {
            try {
                c.removeLocationUpdates(cb)
            } catch (_: Exception) {
            }
        }
        fusedClient = null
        fusedCb = null
    }

    /** Снять колбэки обоих поставщиков и остановить отправщика. */
    private fun endUpdates() {
        stopFused()
        val mgr = lm
        val cb = lmListener
        if (mgr != null && cb != null) {
            try {
                mgr.removeUpdates(cb)
            } catch (_: Exception) {
            }
        }
        lm = null
        lmListener = null
        senderJob?.cancel()
        senderJob = null
    }

    /** Прав нет — сбросить спеку и остановиться. */
    private fun permissionLost() {
        Tracking.emitError("no_permission")
        Tracking.clearSpec(this)
        shutdown()
    }

    /**
     * Фикс поставщика: отбрасывает слишком частые, не чаще раза в 5 с шлёт
     * `tracking.fix` в шелл и передаёт точку отправщику.
     */
    private fun onFix(loc: Location) {
        // After release the spec is null, so late fixes from a provider are ignored.
        val s = spec ?: return

        // Фиксы чаще 80 % интервала игнорируем.
        val now = SystemClock.elapsedRealtime()
        // Fixes that come sooner than 80% of the interval after the last accepted one are dropped.
        // For example, intervalS = 10 gives 8000 ms. A lastAccepted of 0 means nothing has been
        // accepted yet.
        val recent = lastAccepted != 0L && (now - lastAccepted) < s.intervalS * 800L
        if (recent) return

        lastAccepted = now
        Tracking.lastFixTs = System.currentTimeMillis()

        // A shell event goes out at most once every 5 s. With a 2 s interval, only about every
        // third accepted fix is reported, but every accepted fix is still sent.
        if (lastFixEvent == 0L || now - lastFixEvent >= 5000L) {
            lastFixEvent = now
            val evt = JSONObject()
                .put("lat", loc.latitude)
                .put("lng", loc.longitude)
                .put("ts", Tracking.lastFixTs)
            if (loc.hasAccuracy()) evt.put("accuracy", loc.accuracy.toDouble())
            Shell.emit("tracking.fix", evt)
        }
        // The channel is conflated, so trySend never suspends. A fix that arrives while a send is
        // still running replaces the unread one instead of queueing.
        fixes.trySend(loc)
    }

    // ── отправка на endpoint ─────────────────────────────────────────────────

    private suspend fun send(s: TrackSpec, loc: Location) {
        val body = Tracking.buildBody(s, loc).toString()
        // The headers are copied so that adding Content-Type does not change the spec's own map.
        val headers = LinkedHashMap(s.headers)
        // A Content-Type set by the caller is kept, whatever its letter case.
        if (headers.keys.none { it.equals("Content-Type", ignoreCase = true) }) {
            headers["Content-Type"] = "application/json"
        }

        // Код -1 — запрос не дошёл до сервера.
        val (code, resp) = try {
            withContext(Dispatchers.IO) {
                Shell.post(s.url, headers, body)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that senderJob.cancel() in endUpdates actually ends the
            // send loop instead of being reported as a network error.
            throw e
        } catch (e: Exception) {
            Pair(-1, null)
        }

        when {
            code in 200..299 -> {
                // Success resets the counter, so the limit counts only consecutive 401/403
                // responses.
                authFailures = 0
                // A stop request is honoured only in a 2xx response.
                if (stopRequested(resp)) {
                    Shell.emit("tracking.stopped", JSONObject().put("reason", "server"))
                    Tracking.clearSpec(this)
                    shutdown()
                }
            }
            code == 401 || code == 403 -> {
                // The first auth failure is silent. Tracking stops on the second failure in a row.
                authFailures++
                if (authFailures >= AUTH_FAIL_LIMIT) {
                    Tracking.emitError("auth_failed", code)
                    Tracking.clearSpec(this)
                    shutdown()
                }
            }
            else -> {
                // A code of 0 or below, including the -1 from a failed request, is reported as
                // "network".
                emitError(if (code > 0) "http" else "network", code)
            }
        }
    }

    /** В ответе сервер может попросить остановить отслеживание: `{"stop": true}`. */
    private fun stopRequested(resp: String?): Boolean {
        // An empty, blank or non-JSON body never stops tracking.
        if (resp.isNullOrBlank()) return false
        return try {
            JSONObject(resp).optBoolean("stop", false)
        } catch (e: Exception) {
            false
        }
    }

    private fun emitError(reason: String, code: Int) {
        // Не чаще одного события об ошибке в 30 с.
        val now = SystemClock.elapsedRealtime()
        // A single 30 s cooldown covers every reason. A lastErrorEvent of 0 means no error has
        // been emitted yet.
        if (lastErrorEvent != 0L && now - lastErrorEvent < 30_000L) return
        lastErrorEvent = now
        Tracking.emitError(reason, code)
    }

    private fun shutdown() {
        release()
        stopSelf()
    }

    /**
     * Снять поставщиков и сторожа, сбросить флаги и освободить уведомление; если
     * есть другой держатель карточки, уведомление отдаётся ему.
     */
    private fun release() {
        endUpdates()
        spec = null
        main.removeCallbacks(watchdog)
        watchdogArmed = false
        Tracking.running = false
        Tracking.serviceReady = false
        if (LiveCards.trackHolder === this) LiveCards.trackHolder = null
        if (foregroundStarted) {
            foregroundStarted = false
            val holder = LiveCards.cardHolder
            if (holder != null) {
                // DETACH leaves the notification in place so the other holder can take it over in
                // restore.
                stopForeground(Service.STOP_FOREGROUND_DETACH)
                holder.restore()
            } else {
                // REMOVE plus an explicit cancel of the card's id makes sure no tracking card stays
                // visible.
                stopForeground(Service.STOP_FOREGROUND_REMOVE)
                try {
                    getSystemService(NotificationManager::class.java)
                        .cancel(LiveCards.NOTIF_ID)
                } catch (_: Exception) {
                }
            }
        }
    }

    override fun onDestroy() {
        release()
        // The scope is cancelled after release, so the sender has already been stopped.
        scope.cancel()
        super.onDestroy()
    }

}
