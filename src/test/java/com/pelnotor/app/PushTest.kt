package com.pelnotor.app

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.os.Bundle
import androidx.core.app.RemoteInput
import com.google.firebase.messaging.RemoteMessage
import com.pelnotor.app.bridge.Bridge
import com.pelnotor.app.config.AppConfig
import com.pelnotor.app.live.LiveCards
import com.pelnotor.app.push.PushService
import com.pelnotor.app.store.SecureStore
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Push: the token, data messages and the inline chat reply. */
@RunWith(RobolectricTestRunner::class)
class PushTest : AppTest() {
    private lateinit var activity: MainActivity
    private lateinit var bridge: Bridge

    @Before
    fun page() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity = launch()
        pageLoaded(activity)
        bridge = bridge(activity)
    }

    /** Waits for the page to get event [name] after the last [clearPage]. */
    private fun pageGot(name: String): String? {
        var found: String? = null
        idleUntil {
            found = shadowOf(activity.webView).lastEvaluatedJavascript?.takeIf { it.contains("name:\"$name\"") }
            found != null
        }
        return found
    }

    private fun clearPage() = activity.webView.evaluateJavascript("", null)

    private fun push(vararg data: Pair<String, String>) {
        val service = Robolectric.buildService(PushService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("portal@fcm").setData(mapOf(*data)).build())
        idle()
    }

    private fun shown(title: String): Notification? =
        shadowOf(nm).allNotifications.firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == title }

    @Test
    fun thePageRegistersForPushAndReadsTheToken() {
        bridge.call("push.register", "")
        assertTrue(pageGot("push.unavailable")!!.contains("{\"reason\":\"no_config\"}"))

        TestNet.serve {
            if (it.path == "/app-config.json") TestNet.json("""{"schema":1,"fcm":{"project_id":"p1",
                "app_id":"1:123:android:abc","api_key":"AIzaTestKey0000000000000000000000000000","sender_id":"123"}}""")
            else notFound
        }
        runBlocking { AppConfig.load(app) }
        clearPage()
        bridge.call("push.register", "")
        assertTrue(pageGot("push.unavailable")!!.contains("{\"reason\":\"token_failed\"}"))

        Robolectric.buildService(PushService::class.java).create().get().onNewToken("tok-1")
        assertTrue(pageGot("push.token")!!.contains("{\"token\":\"tok-1\"}"))
        idleUntil { SecureStore.get(app, Events.TOKEN_KEY) != null }
        assertEquals("tok-1", JSONObject(bridge.call("push.token", "")).getString("token"))
    }

    @Test
    fun aDataMessageIsShownOnItsChannelAndAcked() {
        push("title" to "Order 7", "body" to "Ready", "tag" to "o7", "channel" to "orders", "sticky" to "TRUE",
            "url" to "https://portal.example/orders/7", "nid" to "0123456789abcdef0123456789abcdef",
            "ack_url" to "https://portal.example/ack")
        val n = shown("Order 7")!!
        assertEquals("orders", n.channelId)
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("https://portal.example/orders/7", tap.getStringExtra("open_url"))
        val ack = nextRequest()!!
        assertEquals("/ack", ack.path)
        assertEquals(JSONObject().put("nid", "0123456789abcdef0123456789abcdef").put("ch", "app").toString(), ack.body.readUtf8())

        // The same tag updates it in place, on default for an unknown channel; no ack without a valid nid.
        push("title" to "Order 7 done", "body" to "Delivered", "tag" to "o7", "channel" to "bogus",
            "nid" to "XYZ", "ack_url" to "https://portal.example/ack")
        assertEquals(1, shadowOf(nm).allNotifications.size)
        assertEquals("default", shown("Order 7 done")!!.channelId)
        // An ack URL outside the allowed hosts gets nothing either.
        push("title" to "Other", "body" to "x", "nid" to "0123456789abcdef0123456789abcdef",
            "ack_url" to "https://elsewhere.example/ack")
        assertNull(TestNet.requests.poll())
    }

    @Test
    fun theSamePushWithinTenSecondsIsDropped() {
        push("title" to "Dup", "body" to "same body", "tag" to "dup")
        nm.cancelAll()
        push("title" to "Dup", "body" to "same body", "tag" to "dup")
        assertNull(shown("Dup"))
        // A push that is not shown is not acked.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push("title" to "Hidden", "body" to "b", "nid" to "0123456789abcdef0123456789abcdef", "ack_url" to "https://portal.example/ack")
        assertNull(shown("Hidden"))
        assertNull(TestNet.requests.poll())
    }

    @Test
    fun aLiveCardInAPushReachesLiveCards() {
        push("live_card" to """{"id":"trip","title":"Driver on the way","text":"5 min"}""")
        assertEquals("Driver on the way", LiveCards.visibleCard()!!.title)
    }

    @Test
    fun aChatPushTakesAnInlineReply() {
        bridge.call("push.reply_auth", """{"u":"42","":"https://portal.example"}""")
        push("title" to "Support", "body" to "How can we help?", "tag" to "chat1", "channel" to "chat",
            "url" to "https://portal.example/support")
        val action = shown("Support")!!.actions.single()
        assertEquals(app.getString(R.string.reply_action), action.title)

        TestNet.serve { TestNet.json("{}", 201) }
        val typed = Intent()
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("reply_text").build()), typed,
            Bundle().apply { putCharSequence("reply_text", " On my way ") })
        action.actionIntent.send(app, 0, typed)
        idleUntil { shown(app.getString(R.string.app_name)) != null }
        val sent = nextRequest()!!
        assertEquals("/support/messages", sent.path)
        assertEquals("On my way", JSONObject(sent.body.readUtf8()).getString("text"))
        assertEquals(app.getString(R.string.reply_sent),
            shown(app.getString(R.string.app_name))!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // A rejected reply shows "failed".
        TestNet.serve { TestNet.json("{}", 500) }
        nm.cancelAll()
        action.actionIntent.send(app, 0, typed)
        idleUntil { shown(app.getString(R.string.app_name)) != null }
        assertEquals(app.getString(R.string.reply_failed),
            shown(app.getString(R.string.app_name))!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun noReplyActionWithoutStoredAuth() {
        push("title" to "Support 2", "body" to "Hi", "tag" to "chat2", "channel" to "chat", "url" to "https://portal.example/support")
        assertNotNull(shown("Support 2"))
        assertNull(shown("Support 2")!!.actions)
    }
}
