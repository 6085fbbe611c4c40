package com.pelnotor.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.pelnotor.app.bridge.Bridge
import com.pelnotor.app.config.AppConfig
import com.pelnotor.app.live.LiveCards
import com.pelnotor.app.track.Tracking
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Base of the tests: the local network is up before the first App.onCreate, and the app's
 * process-wide objects start each test as a new process would have them.
 */
abstract class AppTest {
    val app: App get() = RuntimeEnvironment.getApplication() as App
    val nm: NotificationManager get() = app.getSystemService(NotificationManager::class.java)!!

    @Before
    fun freshProcess() {
        TestNet.serve { notFound }
        resetConfigMemo()
        LiveCards.cardHolder = null
        LiveCards.trackHolder = null
        LiveCards.clear(app, null)
        Tracking.running = false
        Tracking.lastFixTs = 0L
        idle()
        Events.drain()
    }

    /** Forgets the config in memory, as a new process would. */
    fun resetConfigMemo() =
        AppConfig::class.java.getDeclaredField("memo").apply { isAccessible = true }.set(null, null)

    fun launch(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /** What the WebView engine does once the page has loaded. */
    fun pageLoaded(a: MainActivity) = shadowOf(a.webView).webViewClient.onPageFinished(a.webView, "https://portal.example/")

    /** The page's JavaScript interface, as the page sees it. */
    fun bridge(a: MainActivity) = shadowOf(a.webView).getJavascriptInterface(Bridge.NAME) as Bridge

    /** The one card in the shade that live cards and tracking share. */
    fun card(): Notification? = shadowOf(nm).getNotification(LiveCards.NOTIF_ID)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, for work that other threads hand to it. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
        idle()
    }

    /** The next request the app sends, while the main looper runs. */
    fun nextRequest(): RecordedRequest? {
        var r: RecordedRequest? = null
        idleUntil { r = TestNet.requests.poll(); r != null }
        return r
    }

    companion object {
        val notFound get() = TestNet.json("", 404)

        @JvmStatic @BeforeClass
        fun network() = TestNet.serve { notFound }
    }
}
