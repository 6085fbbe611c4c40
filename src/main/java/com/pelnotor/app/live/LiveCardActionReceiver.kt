package com.pelnotor.app.live

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/** A live card was swiped away: show it again.
 *
 *  Debounced: runs are spaced at least MIN_GAP_MS apart, so a burst of
 *  dismissals doesn't re-post in a tight loop. goAsync() keeps the receiver
 *  alive while the delayed run is pending. */
class LiveCardActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Other actions return before goAsync, so no pending result is left unfinished.
        if (intent?.action != ACTION_DISMISSED) return
        val app = context.applicationContext
        val pending = goAsync()
        val now = SystemClock.elapsedRealtime()
        // Chained strictly after the last scheduled run: a plain now+gap snapshot
        // would let two dismissals in the same instant both compute now, queue two
        // runs, and defeat the debounce.
        val scheduledAt = (lastRun + MIN_GAP_MS).coerceAtLeast(now)
        // Example: lastRun 10_000 and now 10_300 give scheduledAt 11_000 and a delay of 700 ms;
        // with now 12_500 the delay is 0.
        val delay = scheduledAt - now
        lastRun = scheduledAt
        Handler(Looper.getMainLooper()).postDelayed({
            // finish() sits in finally, so the broadcast is released even if ensureShown throws.
            try {
                LiveCards.ensureShown(app)
            } finally {
                pending.finish()
            }
        }, delay)
    }

    companion object {
        const val ACTION_DISMISSED = "com.pelnotor.app.live.DISMISSED"
        const val EXTRA_ID = "id"
        private const val MIN_GAP_MS = 1_000L

        @Volatile
        private var lastRun = 0L
    }
}
