package com.pelnotor.app

import android.app.Notification
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.pelnotor.app.bridge.Bridge
import com.pelnotor.app.live.LiveCardService
import com.pelnotor.app.live.LiveCards
import com.pelnotor.app.live.LiveCheckWorker
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Live cards in the shade and the polls that feed them. */
@RunWith(RobolectricTestRunner::class)
class LiveTest : AppTest() {
    private lateinit var bridge: Bridge

    @Before
    fun page() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        bridge = bridge(launch())
    }

    /** Android runs the service that LiveCards started; Robolectric only records the start. */
    private fun runStartedService(): LiveCardService {
        idle()
        val start = shadowOf(app).nextStartedService
        assertEquals(LiveCardService::class.java.name, start.component!!.className)
        return Robolectric.buildService(LiveCardService::class.java, start).create().startCommand(0, 1).get()
    }

    private fun text(views: android.widget.RemoteViews, id: Int) =
        views.apply(app, null).findViewById<TextView>(id).text.toString()

    private fun periodic() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("rw-live-check").get()
        .filter { it.state == WorkInfo.State.ENQUEUED }

    @Test
    fun thePageSetsACardThatStaysInTheShadeUntilCleared() {
        bridge.call("live.set", """{"id":"order-1","title":"Courier","text":"On the way","open_url":"https://portal.example/o/1",
            "actions":[{"label":"Call","call":"+998901234567"},{"label":"Open","url":"https://portal.example/o/1/map"}]}""")
        val service = runStartedService()
        val n = card()!!
        assertEquals("live", n.channelId)
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(R.layout.live_card_text, n.contentView.layoutId)
        assertEquals("Courier", text(n.contentView, R.id.live_title))
        assertEquals(Intent.ACTION_DIAL, shadowOf(n.actions[0].actionIntent).savedIntent.action)
        assertEquals("https://portal.example/o/1/map", shadowOf(n.actions[1].actionIntent).savedIntent.getStringExtra("open_url"))
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("https://portal.example/o/1", tap.getStringExtra("open_url"))

        // A driver card with progress goes before the client card.
        bridge.call("live.set", """{"id":"shift","role":"driver","title":"Shift","text":"",
            "progress":{"pct":40,"from_label":"A","eta_text":"7 min","to_label":"B"}}""")
        idle()
        val p = card()!!
        assertEquals(R.layout.live_card_progress, p.bigContentView.layoutId)
        assertEquals("7 min", text(p.bigContentView, R.id.live_eta))
        assertNotNull(p.bigContentView.apply(app, null).findViewById<android.widget.ImageView>(R.id.live_track).drawable)

        bridge.call("live.clear", """{"id":"shift"}""")
        idle()
        assertEquals("Courier", card()!!.extras.getString(Notification.EXTRA_TITLE))
        bridge.call("live.clear", """{"id":null}""")
        idle()
        assertNull(card())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun cardsComeBackAfterARestartAndAfterASwipe() {
        LiveCards.set(app, """{"id":"c1","title":"Kept","text":"t","color":"#801595ed"}""")
        // A new process: nothing in memory, the store still holds the card.
        for (f in listOf("cards", "polls")) (LiveCards::class.java.getDeclaredField(f).apply { isAccessible = true }.get(LiveCards) as MutableMap<*, *>).clear()
        LiveCards::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(LiveCards, false)
        LiveCards.ensureLoaded(app)
        assertEquals("Kept", LiveCards.visibleCard()!!.title)
        assertEquals(0x801595ED.toInt(), LiveCards.visibleCard()!!.color)

        runStartedService()
        val n = card()!!
        nm.cancel(LiveCards.NOTIF_ID)
        n.deleteIntent.send()
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        assertEquals("Kept", card()!!.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun aBoundPollIsCheckedAtOnceAndItsResultIsTheCard() {
        TestNet.serve { TestNet.json("""{"title":"Courier","text":"3 min"}""") }
        bridge.call("live.bind", """{"id":"p1","url":"https://portal.example/poll/1","method":"post",
            "headers":{"Authorization":"Bearer t"},"interval_s":10}""")
        val req = nextRequest()!!
        assertEquals("POST", req.method)
        assertEquals("/poll/1", req.path)
        assertEquals("Bearer t", req.getHeader("Authorization"))
        assertEquals("{}", req.body.readUtf8())
        idleUntil { LiveCards.visibleCard() != null }
        assertEquals("p1", LiveCards.visibleCard()!!.id)
        assertTrue(periodic().isEmpty()) // client polls need no periodic work

        // While the card service runs, LivePoller checks again after the interval.
        runStartedService()
        TestNet.serve { TestNet.json("""{"title":"Courier","text":"1 min"}""") }
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS)
        assertNotNull(nextRequest())
        idleUntil { LiveCards.visibleCard()?.text == "1 min" }
        assertEquals("1 min", LiveCards.visibleCard()!!.text)

        // The first inactive result takes the card away; the service stops and hands the poll to
        // the worker, whose check is the poll's second inactive result.
        TestNet.serve { TestNet.json("""{"active":false}""") }
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS)
        idleUntil { LiveCards.visibleCard() == null }
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("rw-live-check-now").get().size)
        runBlocking { TestListenableWorkerBuilder.from(app, LiveCheckWorker::class.java).build().doWork() }
        assertTrue(LiveCards.pollSnapshot().isEmpty())
    }

    @Test
    fun inactiveResultsEndAClientPollButNotADriverPoll() {
        TestNet.serve { TestNet.json("""{"active":false}""") }
        LiveCards.bindPoll(app, """{"id":"c","url":"https://portal.example/c","stop_after_inactive":2}""")
        LiveCards.bindPoll(app, """{"id":"d","url":"https://portal.example/d","role":"driver"}""")
        assertEquals(1, periodic().size)
        idleUntil { TestNet.requests.size >= 2 }
        Thread.sleep(200)
        LiveCards.checkNowBlocking(app)
        assertEquals(listOf("d"), LiveCards.pollSnapshot().map { it.id })
        LiveCards.checkNowBlocking(app)
        assertEquals(listOf("d"), LiveCards.pollSnapshot().map { it.id })
        // The worker's check runs the driver poll.
        TestNet.requests.clear()
        runBlocking { TestListenableWorkerBuilder.from(app, LiveCheckWorker::class.java).build().doWork() }
        assertEquals("/d", nextRequest()!!.path)

        bridge.call("live.unbind", """{"id":"d"}""")
        assertTrue(periodic().isEmpty())
    }

    @Test
    fun aRefusedPollIsUnboundAndThePageTold() {
        TestNet.serve { TestNet.json("", 401) }
        LiveCards.bindPoll(app, """{"id":"x","url":"https://portal.example/x"}""")
        val events = ArrayList<Pair<String, String>>()
        idleUntil { events.addAll(Events.drain()); events.isNotEmpty() }
        assertEquals(listOf("live.auth_failed" to """{"id":"x"}"""), events)
        assertTrue(LiveCards.pollSnapshot().isEmpty())
        // A failed request leaves the poll bound.
        TestNet.serve { TestNet.json("", 500) }
        LiveCards.bindPoll(app, """{"id":"y","url":"https://portal.example/y"}""")
        idleUntil { TestNet.requests.isNotEmpty() }
        LiveCards.checkNowBlocking(app)
        assertFalse(LiveCards.pollSnapshot().isEmpty())
    }
}
