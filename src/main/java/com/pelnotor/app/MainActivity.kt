package com.pelnotor.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.pelnotor.app.bridge.Bridge
import com.pelnotor.app.config.AppConfig
import org.json.JSONObject

/** The web shell: shows the portal in a WebView and gives the page the native jobs (see [Bridge]). */
class MainActivity : Activity() {

    lateinit var webView: WebView
        private set
    /** Events wait in [Events] until the page has loaded. */
    private var pageReady = false
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private val permissionCallbacks = HashMap<Int, () -> Unit>()
    private var nextPermissionRequest = REQ_PERMISSIONS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val cfg = AppConfig.cached(this)
        webView = WebView(this)
        setContentView(webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.userAgentString = "${webView.settings.userAgentString} ${cfg.userAgentSuffix}".trim()
        webView.addJavascriptInterface(Bridge(this), Bridge.NAME)
        webView.webViewClient = ShellClient()
        webView.webChromeClient = ChooserClient()
        Events.attach(this)
        webView.loadUrl(
            if (BuildConfig.VERSION_CODE < cfg.minNativeVersion) cfg.nativeUpdateUrl
            else openUrl(intent) ?: cfg.startUrl
        )
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openUrl(intent)?.let { webView.loadUrl(it) }
    }

    override fun onDestroy() {
        Events.detach(this)
        webView.destroy()
        super.onDestroy()
    }

    /** The `open_url` a notification or card hands over, when the config allows it. */
    private fun openUrl(intent: Intent?): String? =
        intent?.getStringExtra("open_url")?.takeIf { AppConfig.cached(this).isAllowedUrl(it) }

    /** Hands each queued event, in order, to the page's JavaScript as a `native` DOM event. */
    fun flushEvents() {
        if (!pageReady) return
        val events = Events.drain()
        if (events.isEmpty()) return
        val js = events.joinToString("") { (name, literal) ->
            "window.dispatchEvent(new CustomEvent('native',{detail:{name:${JSONObject.quote(name)},payload:$literal}}));"
        }
        webView.evaluateJavascript(js, null)
    }

    /** Runs the system permission dialog for [permissions]; [onDone] is called when it ends. */
    fun requestRuntimePermissions(permissions: Array<String>, onDone: () -> Unit) {
        val code = nextPermissionRequest++
        permissionCallbacks[code] = onDone
        requestPermissions(permissions, code)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        permissionCallbacks.remove(requestCode)?.invoke()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQ_FILE) return super.onActivityResult(requestCode, resultCode, data)
        val uris = ArrayList<Uri>()
        if (resultCode == RESULT_OK && data != null) {
            val clip = data.clipData
            if (clip != null) for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri)
            else data.data?.let { uris.add(it) }
        }
        fileCallback?.onReceiveValue(if (uris.isEmpty()) null else uris.toTypedArray())
        fileCallback = null
    }

    private inner class ShellClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val cfg = AppConfig.cached(this@MainActivity)
            val url = request.url
            if (cfg.isAllowedUrl(url.toString())) return false
            if (cfg.isExternal(url)) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, url))
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(this@MainActivity, R.string.no_app_found, Toast.LENGTH_SHORT).show()
                }
            }
            return true
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            pageReady = false
        }

        override fun onPageFinished(view: WebView, url: String?) {
            pageReady = true
            flushEvents()
        }
    }

    private inner class ChooserClient : WebChromeClient() {
        override fun onShowFileChooser(
            view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams,
        ): Boolean {
            fileCallback?.onReceiveValue(null)
            fileCallback = callback
            val multiple = params.mode == FileChooserParams.MODE_OPEN_MULTIPLE
            val intent = if (ChooserPick.imagesOnly(params.acceptTypes.toList())) ChooserPick.galleryIntent(multiple)
                else Intent.createChooser(params.createIntent(), getString(R.string.file_chooser_title))
            return try {
                @Suppress("DEPRECATION")
                startActivityForResult(intent, REQ_FILE)
                true
            } catch (_: ActivityNotFoundException) {
                fileCallback = null
                false
            }
        }
    }

    companion object {
        private const val REQ_FILE = 4100
        private const val REQ_PERMISSIONS = 4200
    }
}
