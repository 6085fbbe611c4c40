/*
 * Robolectric tests start GPS tracking through the bridge, run TrackingService by hand from the
 * intent the bridge started, and feed it simulated fixes. They check the POSTs that reach TestNet,
 * the events the page receives, the notification card and the stored tracking spec. The @Before
 * step grants both location permissions, enables the GPS provider and launches the page, so each
 * test starts from a page able to track. Events are collected by draining the shared Events queue
 * into a list, since drain empties it and later checks still need earlier events.
 */
package com.pelnotor.app

import android.Manifest
import android.app.Notification
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.pelnotor.app.bridge.Bridge
import com.pelnotor.app.live.LiveCardService
import com.pelnotor.app.track.Tracking
import com.pelnotor.app.track.TrackingService
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** GPS tracking: the page starts it, TrackingService posts fixes until told to stop. */
@RunWith(RobolectricTestRunner::class)
class TrackingTest : AppTest() {
    /**
     * The shadow of this service receives the provider state and the simulated fixes.
     */
    private val lm get() = app.getSystemService(LocationManager::class.java)!!
    private lateinit var bridge: Bridge
    /**
     * Every event drained during one test; it is cleared after the launch in page, so events from
     * startup are not counted.
     */
    private val events = ArrayList<Pair<String, String>>()

    @Before
    fun page() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        bridge = bridge(launch())
        events.clear()
    }

    /** Starts tracking from the page, then runs the service as Android would. */
    private fun start(spec: String = """{"url":"https://portal.example/track","headers":{"X-Token":"t"},"interval_s":2}"""):
        ServiceController<TrackingService> {
        // The bridge answers the string true once it has accepted the spec. Robolectric does not
        // run a started service by itself, so the recorded intent is built into a service here.
        assertEquals("true", bridge.call("tracking.start", spec))
        val started = shadowOf(app).nextStartedService
        assertEquals(TrackingService::class.java.name, started.component!!.className)
        // create then startCommand, with flags 0 and start id 1, follow the order in which Android
        // brings a started service up.
        return Robolectric.buildService(TrackingService::class.java, started).create().startCommand(0, 1)
    }

    /**
     * Counts fixes across the whole test, so each new fix gets a later elapsed time than the one
     * before.
     */
    private var fixes = 0L

    /** A GPS fix; their own timestamps lie 5 s apart, so the provider passes each one on. */
    private fun fix(lat: Double, lng: Double) {
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 8f; time = 1_700_000_000_000
            // The first fix is stamped 5 s past the current elapsed clock and the second 10 s past
            // it, so no two fixes share a time.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() + ++fixes * 5_000_000_000
        })
        idle()
    }

    /** Waits until the page has an event named [name]; returns its payload. */
    private fun event(name: String): JSONObject? {
        // Drains into events until one with this name arrives, then returns the first match parsed
        // as JSON.
        idleUntil { events.addAll(Events.drain()); events.any { it.first == name } }
        return events.firstOrNull { it.first == name }?.let { JSONObject(it.second) }
    }

    @Test
    fun thePageTracksAndTheServerEndsIt() {
        TestNet.serve { TestNet.json("{}") }
        val service = start()
        // The spec gives no title, so the card shows the default tracking title.
        assertEquals(app.getString(R.string.tracking_default_title), card()!!.extras.getString(Notification.EXTRA_TITLE))
        fix(41.3, 69.2)
        // The fix caused this POST: its path and X-Token header come from the spec, and lat/lng
        // from the fix.
        val post = nextRequest()!!
        assertEquals("/track", post.path)
        assertEquals("t", post.getHeader("X-Token"))
        val body = JSONObject(post.body.readUtf8())
        assertEquals(41.3, body.getDouble("lat"), 0.0)
        assertEquals(69.2, body.getDouble("lng"), 0.0)
        assertEquals(69.2, event("tracking.fix")!!.getDouble("lng"), 0.0)
        val status = JSONObject(bridge.call("tracking.status", ""))
        assertTrue(status.getBoolean("running"))
        assertTrue(status.getLong("last_fix_ts") > 0)

        TestNet.serve { TestNet.json("""{"stop":true}""") }
        // From here the server answers stop; moving the clock 6 s puts the next fix past the 5 s
        // interval, so its POST receives that answer.
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS)
        fix(41.31, 69.21)
        // A stop from the response is reported with reason server; the spec is then cleared, the
        // card removed and status shows running false.
        assertEquals("server", event("tracking.stopped")!!.getString("reason"))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertNull(Tracking.loadSpec(app))
        assertNull(card())
        assertEquals("false", JSONObject(bridge.call("tracking.status", "")).get("running").toString())
    }

    @Test
    fun theIntervalIsFlooredAndCloserFixesAreDropped() {
        TestNet.serve { TestNet.json("{}") }
        start()
        // interval_s 2 lies below the minimum, so the stored spec holds 5.
        assertEquals(5, Tracking.loadSpec(app)!!.intervalS) // the config's minimum
        fix(1.0, 1.0)
        nextRequest()
        // After 3 s, under 4 s (80% of 5 s), fix 2 is dropped; one more second makes 4 s, so fix 3
        // is sent, as the lat 3.0 check shows.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS) // under 80% of 5 s
        fix(2.0, 2.0)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        fix(3.0, 3.0)
        assertEquals(3.0, JSONObject(nextRequest()!!.body.readUtf8()).getDouble("lat"), 0.0)
        // No further POST within 300 ms shows that the dropped fix is not sent late.
        assertNull(TestNet.requests.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun failuresAreReportedOncePer30sAndTwoRefusalsInARowStop() {
        TestNet.serve { TestNet.json("", 500) }
        val service = start()
        // The answers run 500, 500, 403, 403 in turn. Only two errors are expected: the first 500
        // as http, and one auth_failed with code 403 when the refusals end tracking; the second
        // 500 falls within 30 s of the first report.
        for ((i, code) in listOf(500, 500, 403, 403).withIndex()) {
            TestNet.serve { TestNet.json("", code) }
            // Each later round moves the clock 5 s, so its fix passes the interval and is posted.
            if (i > 0) shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
            fix(i.toDouble(), 1.0)
            nextRequest()
        }
        val error = event("tracking.error")!!
        assertEquals("http", error.getString("reason"))
        assertEquals(500, error.getInt("code"))
        // Drains until the service has stopped itself, so the auth_failed event is collected
        // before the list is checked.
        idleUntil { events.addAll(Events.drain()); shadowOf(service.get()).isStoppedBySelf }
        assertEquals(listOf("http", "auth_failed"),
            events.filter { it.first == "tracking.error" }.map { JSONObject(it.second).getString("reason") })
        assertEquals(403, JSONObject(events.last { it.first == "tracking.error" }.second).getInt("code"))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun withoutPermissionTrackingDoesNotStart() {
        // This overrides the grants from page; tracking.start still answers true, and the refusal
        // shows up in the service as a no_permission error.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val service = start()
        assertEquals("no_permission", event("tracking.error")!!.getString("reason"))
        assertNull(Tracking.loadSpec(app))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun stopRemovesTheCardOrLeavesTheLiveCardShowing() {
        val service = start()
        // tracking.stop stops the service through the context; destroy is then called by hand, as
        // Android would after stopService.
        bridge.call("tracking.stop", "")
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        assertNull(card())
        assertNull(Tracking.loadSpec(app))

        val again = start()
        bridge.call("live.set", """{"id":"o1","title":"Order 1","text":"x"}""")
        idle()
        // live.set started LiveCardService, whose recorded intent is run by hand in the same way
        // as TrackingService's.
        Robolectric.buildService(LiveCardService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        bridge.call("tracking.stop", "")
        again.destroy()
        idle()
        // After tracking stops, the card still showing carries the live card's title.
        assertEquals("Order 1", card()!!.extras.getString(Notification.EXTRA_TITLE))
    }
}
