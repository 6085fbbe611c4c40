/*
 * Keeps an in-memory registry of live cards and poll specs, guarded by lock, read from storage
 * once by ensureLoaded and written back by persist. Callers either set and clear cards directly or
 * bind polls, whose HTTP responses checkNowBlocking, applyResponse and applyPolled turn into cards
 * keyed by the poll id. Every change ends in notifyChanged, which moves to the main looper. There,
 * a registered cardHolder refreshes, or LiveCardService starts for a visible card, or trackHolder
 * refreshes, or the notification under NOTIF_ID is cancelled. The entry points call ensureLoaded
 * first, so stored entries are in the maps before the first edit is saved.
 */
package com.pelnotor.app.live

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationManagerCompat
import com.pelnotor.app.track.Tracking
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object LiveCards {
    private const val KEY_CARDS = "live.cards"
    private const val KEY_POLLS = "live.polls"
    const val NOTIF_ID = 7100

    private val lock = Any()
    private val cards = LinkedHashMap<String, LiveCardSpec>()
    private val polls = LinkedHashMap<String, PollSpec>()
    /**
     * Volatile so that the unlocked fast check in ensureLoaded sees a write made under lock on
     * another thread.
     */
    @Volatile private var loaded = false
    /**
     * Refresh and holder callbacks are posted here, so they run on the main thread whatever thread
     * made the change.
     */
    private val main = Handler(Looper.getMainLooper())

    interface Holder { fun refresh(); fun restore() }
    /**
     * When set, refresh delegates entirely to it, and checkNowBlocking skips any poll whose card
     * is already active.
     */
    @Volatile internal var cardHolder: Holder? = null

    @Volatile internal var trackHolder: Holder? = null

    fun set(ctx: Context, specJson: String) {
        val app = ctx.applicationContext
        ensureLoaded(app)
        val spec = LiveCardSpec.parse(specJson) ?: return
        // An inactive spec counts as a change only if its id was present. An active spec equal to
        // the stored one leaves changed false, so nothing is saved or redrawn.
        val changed = synchronized(lock) {
            if (!spec.active) cards.remove(spec.id) != null
            else {
                val prev = cards.put(spec.id, spec)
                prev != spec
            }
        }
        if (changed) { persist(app); notifyChanged(app) }
    }

    fun clear(ctx: Context, id: String?) = remove(ctx, id)

    fun bindPoll(ctx: Context, specJson: String) {
        val app = ctx.applicationContext
        ensureLoaded(app)
        val spec = PollSpec.parse(specJson) ?: return
        val changed = synchronized(lock) {
            // Rebinding resets the inactive count, so stopAfterInactive starts from zero for the
            // new spec.
            inactiveRuns.remove(spec.id)
            polls.put(spec.id, spec) != spec
        }
        if (changed) persist(app)
        LiveCheckWorker.schedulePeriodic(app)
        // The first check runs at once on its own thread because it makes network calls. Its
        // failures are swallowed.
        Thread { runCatching { checkNowBlocking(app) } }.start()
        if (changed) notifyChanged(app)
    }

    fun unbind(ctx: Context, id: String?) = remove(ctx, id)

    private val persistLock = Any()

    // A blank id removes every card and poll.
    private fun remove(ctx: Context, id: String?) {
        val app = ctx.applicationContext
        ensureLoaded(app)
        val changed = synchronized(lock) {
            // The non-short-circuit or makes both maps lose the id even when the card removal
            // already succeeded.
            if (id.isNullOrBlank()) {
                val had = cards.isNotEmpty() || polls.isNotEmpty(); cards.clear(); polls.clear(); had
            } else (cards.remove(id) != null) or (polls.remove(id) != null)
        }
        if (changed) { persist(app); notifyChanged(app) }
        // Rescheduled even when nothing changed.
        LiveCheckWorker.schedulePeriodic(app)
    }

    fun onPush(ctx: Context, liveCardJson: String?) {
        val app = ctx.applicationContext
        // A malformed push payload is ignored, and the polls are still checked.
        if (!liveCardJson.isNullOrBlank()) try { set(app, liveCardJson) } catch (_: Exception) {}
        checkNowBlocking(app)
        // Once a card is showing, the push notification of the same group is cancelled so that it
        // does not appear twice.
        if (visibleCard() != null) {
            try {
                val nm = app.getSystemService(NotificationManager::class.java)
                cancelPushOfSameOrder(nm)
            } catch (_: Exception) {}
        }
    }

    fun checkNowBlocking(ctx: Context) {
        val app = ctx.applicationContext
        ensureLoaded(app)
        for (p in pollSnapshot()) {
            if (cardHolder != null && hasVisible(p.id)) continue
            val (code, body) = try {
                // Any exception becomes code -1 with a null body, which applyResponse treats as no
                // change.
                if (p.method == "POST") Shell.post(p.url, p.headers, "{}", 8) else Shell.get(p.url, p.headers, 8)
            } catch (e: Exception) { -1 to null }
            applyResponse(app, p, code, body)
        }
        // Called once after all polls, even when there are none.
        notifyChanged(app)
    }

    suspend fun checkNow(ctx: Context) = withContext(Dispatchers.IO) { checkNowBlocking(ctx) }

    internal fun applyResponse(ctx: Context, p: PollSpec, code: Int, body: String?): Boolean {
        when {
            // An auth rejection drops the poll and its card and emits an event. It returns true
            // like a handled success.
            code == 401 || code == 403 -> {
                unbindPolled(ctx, p.id)
                Shell.emit("live.auth_failed", JSONObject().put("id", p.id))
                return true
            }
            code in 200..299 -> {
                // An unparseable body returns false and leaves the state untouched.
                val spec = LiveCardSpec.parse(body, p.id) ?: return false

                applyPolled(ctx, p.id, spec); return true
            }
            else -> return false
        }
    }

    /**
     * Counts consecutive inactive results per poll, under lock. It is not persisted, so the counts
     * restart with the process.
     */
    private val inactiveRuns = HashMap<String, Int>()

    // Inactive results count towards stopAfterInactive; driver polls are never dropped.
    internal fun applyPolled(ctx: Context, pollId: String, spec: LiveCardSpec) {
        val app = ctx.applicationContext
        val s = spec.copy(id = pollId)
        var keep: Boolean? = null
        var visible = false
        synchronized(lock) {
            val p = polls[pollId]
            if (p != null) {
                if (!s.active) {
                    // With stopAfterInactive 3, runs 1 and 2 keep the poll and run 3 sets keep to
                    // false. A driver poll always keeps.
                    val runs = (inactiveRuns[pollId] ?: 0) + 1
                    inactiveRuns[pollId] = runs
                    keep = p.role == "driver" || runs < p.stopAfterInactive
                    visible = cards.remove(pollId) != null
                } else {
                    inactiveRuns.remove(pollId)
                    visible = cards.put(pollId, s) != s
                }
            }
        }
        // keep stays null when the poll id is no longer bound, so a late response for an unbound
        // poll drops nothing.
        if (keep == false) { unbindPolled(app, pollId); return }
        // Every inactive result notifies, even when no card was removed.
        if (visible || !s.active) notifyChanged(app)
    }

    internal fun unbindPolled(ctx: Context, pollId: String) {
        val app = ctx.applicationContext
        synchronized(lock) { inactiveRuns.remove(pollId); polls.remove(pollId); cards.remove(pollId) }
        persist(app); notifyChanged(app); LiveCheckWorker.schedulePeriodic(app)
    }

    internal fun notification(ctx: Context): Notification? {
        val app = ctx.applicationContext
        ensureLoaded(app)
        visibleCard()?.let { return LiveCardRenderer.build(app, it) }

        // Without a visible card, the Tracking placeholder is shown. If there is none, no
        // notification is built.
        val placeholder = Tracking.placeholderCard(app) ?: return null
        return LiveCardRenderer.build(app, placeholder)
    }

    // Driver cards take precedence over other active cards.
    internal fun visibleCard(): LiveCardSpec? = synchronized(lock) {
        // minByOrNull keeps the first minimum in insertion order. The earliest inserted active
        // driver wins, and otherwise the earliest active card.
        cards.values.filter { it.active }.minByOrNull { if (it.isDriver) 0 else 1 }
    }

    private fun hasVisible(id: String): Boolean = synchronized(lock) { cards[id]?.active == true }

    internal fun pollSnapshot(): List<PollSpec> = synchronized(lock) { polls.values.toList() }
    internal fun hasPolls(): Boolean = synchronized(lock) { polls.isNotEmpty() }
    internal fun hasDriverPoll(): Boolean = synchronized(lock) { polls.values.any { it.role == "driver" } }

    /**
     * If the check throws, notifications are assumed enabled.
     */
    internal fun notificationsEnabled(ctx: Context): Boolean =
        try { NotificationManagerCompat.from(ctx.applicationContext).areNotificationsEnabled() } catch (_: Exception) { true }

    internal fun notifyChanged(ctx: Context) {
        val app = ctx.applicationContext
        main.post { refresh(app) }
    }

    private fun refresh(app: Context) {
        cardHolder?.let { it.refresh(); return }
        val track = trackHolder
        when {
            visibleCard() != null -> LiveCardService.start(app)
            track != null -> track.refresh()
            else -> try {
                app.getSystemService(NotificationManager::class.java).cancel(NOTIF_ID)
            } catch (_: Exception) {}
        }
    }

    internal fun ensureShown(ctx: Context) {
        val app = ctx.applicationContext
        ensureLoaded(app)
        main.post {
            // Holders are read once so the checks and the calls use the same references.
            val card = cardHolder; val track = trackHolder
            when {
                card != null -> card.restore()
                track != null -> track.restore()
                visibleCard() != null -> LiveCardService.start(app)
            }
        }
    }

    internal fun postWithoutService(app: Context) {
        // Builds and posts directly. It returns quietly when there is nothing to show or building
        // fails.
        val n = try { notification(app) } catch (_: Exception) { null } ?: return
        try {
            val nm = app.getSystemService(NotificationManager::class.java)
            cancelPushOfSameOrder(nm)
            nm.notify(NOTIF_ID, n)
        } catch (_: Exception) {}
    }

    internal fun cancelPushOfSameOrder(nm: NotificationManager) {
        // The push notification id is taken as the hashCode of the card's group.
        visibleCard()?.takeIf { it.group.isNotBlank() }?.let { nm.cancel(it.group.hashCode()) }
    }

    internal fun isPosted(nm: NotificationManager): Boolean = try {
        // If the active list cannot be read, the notification is assumed posted.
        nm.activeNotifications.any { it.id == NOTIF_ID }
    } catch (_: Exception) { true }


    internal fun ensureLoaded(ctx: Context) {
        if (loaded) return
        val app = ctx.applicationContext
        synchronized(lock) {
            // Rechecked under lock so that two racing first calls load only once.
            if (loaded) return
            // A parse error keeps whatever was read so far and still marks the state loaded, so
            // loading is not retried.
            try {
                Shell.load(app, KEY_CARDS)?.takeIf { it.isNotBlank() }?.let { raw ->
                    val arr = JSONArray(raw)
                    // Stored inactive cards are skipped, and putIfAbsent never replaces an entry
                    // already in memory.
                    for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { o ->
                        val s = LiveCardSpec.fromJson(o); if (s.active) cards.putIfAbsent(s.id, s)
                    }
                }
                Shell.load(app, KEY_POLLS)?.takeIf { it.isNotBlank() }?.let { raw ->
                    val arr = JSONArray(raw)
                    for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { o ->
                        PollSpec.fromJson(o)?.let { polls.putIfAbsent(it.id, it) }
                    }
                }
            } catch (_: Exception) {}
            loaded = true
        }
    }

    // Cards that belong to a poll are not saved; the poll recreates them.
    private fun persist(ctx: Context) {
        // persistLock orders whole saves. The snapshot is taken under lock and written outside it,
        // so storage I/O does not block card reads.
        synchronized(persistLock) {
            val (cardsJson, pollsJson) = synchronized(lock) {
                val ca = JSONArray()
                cards.values.forEach { if (!polls.containsKey(it.id)) ca.put(it.toJson()) }
                // Empty arrays are saved as null rather than as empty JSON.
                val pa = JSONArray()
                polls.values.forEach { pa.put(it.toJson()) }
                (if (ca.length() == 0) null else ca.toString()) to
                    (if (pa.length() == 0) null else pa.toString())
            }
            Shell.save(ctx, KEY_CARDS, cardsJson)
            Shell.save(ctx, KEY_POLLS, pollsJson)
        }
    }
}
