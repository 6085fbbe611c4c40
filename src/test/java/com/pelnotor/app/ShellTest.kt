/*
 * Robolectric tests drive the launched activity against a local server that TestNet answers,
 * checking how a fetched remote config sets the start URL, user agent and link routing, and how
 * loading falls back when a fetch fails. They also check that queued events reach the page in
 * order once it has loaded, and that permission requests and the file chooser report back. Each
 * test installs a handler with TestNet.serve before loading config or launching, since the handler
 * in place at that moment decides what the app receives. Events are checked through the last
 * JavaScript the WebView shadow evaluated, and outgoing intents through the activity shadow's
 * queues.
 */
package com.pelnotor.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import com.pelnotor.app.config.AppConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The shell's jobs: remote config, events to the page, permissions, file chooser. */
@RunWith(RobolectricTestRunner::class)
class ShellTest : AppTest() {

    /**
     * Only /app-config.json is answered with body and code; every other path gets notFound. A
     * later call replaces the handler, which is how the fallback test feeds a new answer in each
     * round.
     */
    private fun serveConfig(body: String, code: Int = 200) = TestNet.serve {
        if (it.path == "/app-config.json") TestNet.json(body, code) else notFound
    }

    /**
     * AppConfig.load is a suspend function, so runBlocking waits for it on the test thread and
     * each assertion sees the config loaded under the handler served at that moment.
     */
    private fun load() = runBlocking { AppConfig.load(app) }

    /**
     * Only the URL varies; the request is always a main-frame GET with a gesture and no redirect,
     * so the override checks differ by URL alone.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun remoteConfigSteersTheShell() {
        serveConfig("""{"schema":2,"start_url":"https://portal.example/home","user_agent_suffix":"Shell/8",
            "allowed_hosts":["portal.example"],"external_schemes":["tel","https://wa.me/"]}""")
        assertEquals("https://portal.example/home", load().startUrl)
        val a = launch()
        val web = shadowOf(a.webView)
        assertEquals("https://portal.example/home", web.lastLoadedUrl)
        // Accepts the suffix either appended after a space to the existing user agent or as the
        // whole string.
        assertTrue(a.webView.settings.userAgentString.endsWith(" Shell/8") || a.webView.settings.userAgentString == "Shell/8")

        val client = web.webViewClient
        // false means the WebView loads the URL itself, because its host is in allowed_hosts.
        assertFalse(client.shouldOverrideUrlLoading(a.webView, request("https://portal.example/orders")))
        assertTrue(client.shouldOverrideUrlLoading(a.webView, request("tel:+998901234567")))
        // nextStartedActivity removes the intent it returns, so each check consumes exactly one
        // and the later null check proves that the refused host started nothing.
        val dial = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, dial.action)
        assertEquals("tel:+998901234567", dial.dataString)
        assertTrue(client.shouldOverrideUrlLoading(a.webView, request("https://wa.me/998901234567")))
        assertEquals("https://wa.me/998901234567", shadowOf(a).nextStartedActivity.dataString)
        // Not allowed and not external: not loaded, and nothing else opens it.
        assertTrue(client.shouldOverrideUrlLoading(a.webView, request("https://elsewhere.example/")))
        assertNull(shadowOf(a).nextStartedActivity)
        // An external link that no app can open.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(a.webView, request("tel:1")))
        assertEquals(app.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun configFallsBackToTheLastGoodOneThenToDefault() {
        serveConfig("""{"schema":1,"start_url":"https://portal.example/good"}""")
        load()
        // Three bad answers in turn: a body that is not JSON, JSON without a schema, and a 500
        // status. Each must leave the start URL at the last good value; body is the assertion
        // message, so a failure names its case.
        for ((body, code) in listOf("not json" to 200, """{"start_url":"https://portal.example/x"}""" to 200, "{\"schema\":1}" to 500)) {
            serveConfig(body, code)
            assertEquals(body, "https://portal.example/good", load().startUrl)
        }
        resetConfigMemo() // a new process reads the cached config
        // cached reads the config that the last successful load stored, without fetching.
        assertEquals("https://portal.example/good", AppConfig.cached(app).startUrl)
        app.getSharedPreferences("rw_app_config", 0).edit().clear().commit()
        resetConfigMemo()
        // The handler still answers with the last round's 500, and nothing is stored any more, so
        // load falls back to the built-in default start URL.
        assertEquals("https://portal.example/?source=app", load().startUrl)
        // A start URL on a host outside the list is refused.
        serveConfig("""{"schema":1,"start_url":"https://evil.example/"}""")
        assertEquals("https://portal.example/?source=app", load().startUrl)
    }

    @Test
    fun anOutdatedAppOpensTheUpdatePage() {
        // The test expects 99 to exceed the app's own version, so launch loads native_update_url
        // instead of the start URL.
        serveConfig("""{"schema":1,"min_native_version":99,"native_update_url":"https://portal.example/update"}""")
        load()
        assertEquals("https://portal.example/update", shadowOf(launch().webView).lastLoadedUrl)
    }

    @Test
    fun eventsWaitForThePageThenReachItInOrder() {
        // emit runs before any activity exists, so this event has to wait in the queue until a
        // page is ready.
        Events.emit("first", JSONObject().put("n", 1))
        val a = launch()
        // post takes a raw JSON string; the U+2028 line separator inside it must reach the script
        // escaped, as the assertion on the evaluated JavaScript checks.
        Events.post("second", "\"line\u2028break\"")
        // Nothing is evaluated before pageLoaded, so events are held rather than sent to a page
        // that has not finished loading.
        assertNull(shadowOf(a.webView).lastEvaluatedJavascript)
        pageLoaded(a)
        val js = shadowOf(a.webView).lastEvaluatedJavascript
        // The index range asserts that first appears before second within the same script, so
        // delivery follows posting order; js is the failure message.
        assertTrue(js, js.indexOf("name:\"first\",payload:{\"n\":1}") in 0 until js.indexOf("name:\"second\",payload:\"line\\u2028break\""))
        // A payload that does not parse as JSON reaches the page as an empty object.
        Events.post("third", "{broken")
        assertTrue(shadowOf(a.webView).lastEvaluatedJavascript.contains("name:\"third\",payload:{}"))
    }

    /** Makes every queued event older by [ms], as time passing would. */
    private fun ageQueue(ms: Long) {
        // Reflection reaches the private queue of Events and each entry's ts field, moving every
        // timestamp back by ms so the five-minute expiry can be tested without waiting.
        val queue = Events::class.java.getDeclaredField("queue").apply { isAccessible = true }.get(Events) as Iterable<*>
        for (p in queue) p!!.javaClass.getDeclaredField("ts").apply { isAccessible = true }.let { it.setLong(p, it.getLong(p) - ms) }
    }

    @Test
    fun eventQueueKeepsTheNewestFiftyForFiveMinutes() {
        // 51 posts into a queue that keeps 50: e1, the oldest, is dropped, and drain returns e2
        // through e51 in posting order and empties the queue.
        for (i in 1..51) Events.post("e$i", "null")
        val names = Events.drain().map { it.first }
        assertEquals((2..51).map { "e$it" }, names)
        Events.post("old", "1")
        // 301 s is just over five minutes, so old has expired by the drain, while new, posted
        // after the ageing, is kept.
        ageQueue(TimeUnit.SECONDS.toMillis(301))
        Events.post("new", "2")
        assertEquals(listOf("new" to "2"), Events.drain())
    }

    @Test
    fun thePageAsksForPermissionsAndGetsTheOutcome() {
        val a = launch()
        pageLoaded(a)
        val b = bridge(a)
        // status answers a JSON object keyed by the page's own names; camera is false because no
        // camera permission has been granted yet.
        assertFalse(JSONObject(b.call("permissions.status", null)).getBoolean("camera"))
        // Notifications switched off in settings: the permission is held, yet no dialog helps.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(nm).setNotificationsEnabled(false)

        // The page asks by its own names, and bogus is ignored. The first system request expected
        // below holds camera plus fine and coarse location only: notifications are already held,
        // and background location waits for a second step.
        b.call("permissions.request", """["camera","notifications","location","background_location","bogus"]""")
        idle()
        val first = shadowOf(a).lastRequestedPermission
        assertEquals(setOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION), first.requestedPermissions.toSet())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // IntArray(3) gives every grant result as 0, yet the expected outcome lists camera as
        // permanently denied, so these codes alone do not decide it.
        a.onRequestPermissionsResult(first.requestCode, first.requestedPermissions, IntArray(3))
        idle()
        // Background location is the second step.
        val second = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), second.requestedPermissions.toList())
        // Denying background location completes the flow; only then is one permissions.result
        // event sent with the full outcome.
        a.onRequestPermissionsResult(second.requestCode, second.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        val js = shadowOf(a.webView).lastEvaluatedJavascript
        // notifications appears as permanently denied although the permission is held, because
        // notifications are switched off and no dialog can change that.
        assertTrue(js, js.contains("name:\"permissions.result\",payload:{\"granted\":[\"location\"]," +
            "\"denied\":[],\"permanently_denied\":[\"camera\",\"notifications\",\"background_location\"]}"))
    }

    /**
     * Every callback value, including null on cancel, is appended to got, so the test can count
     * how many times each chooser answered.
     */
    private fun chooser(a: MainActivity, accept: Array<String>, mode: Int, got: MutableList<Array<Uri>?>) =
        shadowOf(a.webView).webChromeClient.onShowFileChooser(a.webView, ValueCallback { got.add(it) },
            object : WebChromeClient.FileChooserParams() {
                override fun getMode() = mode
                override fun getAcceptTypes() = accept
                override fun isCaptureEnabled() = false
                override fun getTitle(): CharSequence? = null
                override fun getFilenameHint(): String? = null
                override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
            })

    @Test
    fun fileInputOpensTheGalleryOrAChooserAndHandsBackTheFiles() {
        val a = launch()
        val got = ArrayList<Array<Uri>?>()
        assertTrue(chooser(a, arrayOf("image/*", ".png"), WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, got))
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.intent.action)
        assertTrue(pick.intent.hasExtra(MediaStore.EXTRA_PICK_IMAGES_MAX))
        // Two content URIs in ClipData, in the form a multi-select result takes; both must come
        // back in one callback, in clip order.
        val clip = android.content.ClipData.newRawUri("", Uri.parse("content://m/1"))
        clip.addItem(android.content.ClipData.Item(Uri.parse("content://m/2")))
        val data = Intent().apply { clipData = clip }
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, data)
        assertEquals(listOf("content://m/1", "content://m/2"), got.single()!!.map { it.toString() })

        // .pdf alone is no image type, so a titled ACTION_CHOOSER is started instead of the photo
        // picker.
        assertTrue(chooser(a, arrayOf(".pdf"), WebChromeClient.FileChooserParams.MODE_OPEN, got))
        val any = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, any.intent.action)
        assertEquals(app.getString(R.string.file_chooser_title), any.intent.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // Cancelling must still call the callback, with null, since a WebView file input stays
        // blocked until it is answered; got then holds exactly one entry per chooser.
        shadowOf(a).receiveResult(any.intent, Activity.RESULT_CANCELED, null)
        assertNull(got.last())
        assertEquals(2, got.size)
    }
}
