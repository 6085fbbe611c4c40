/*
 * Supplies the app's runtime settings from the network, from stored JSON, or from a built-in
 * default, and answers URL allow and external-link checks against them. `load` fetches the JSON on
 * the IO dispatcher and parses it over `DEFAULT`. On success it stores the raw text in shared
 * preferences and sets `memo`. On any failure it returns `cached`, which uses `memo` first, then
 * the stored JSON, then `DEFAULT`. `memo` is shared across the process, so the first `cached` call
 * fixes its value until a later successful `load` replaces it.
 */
package com.pelnotor.app.config

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.pelnotor.app.live.LIVE_DEFAULT_POLL_S
import com.pelnotor.app.live.LIVE_MIN_POLL_S
import com.pelnotor.app.net.Http
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runtime config (/app-config.json). To'liq fallback bilan — cheksiz yuklanish bo'lmasin.
 * Keshlangan oxirgi yaxshi konfig SharedPreferences'da;
 * hammasi xato -> o'rnatilgan DEFAULT (offline/birinchi ochilishda ham ilova ishlaydi, oq ekran yo'q).
 */
data class AppConfig(
    val schema: Int,
    val startUrl: String,
    val allowedHosts: List<String>,
    val userAgentSuffix: String,
    val minNativeVersion: Int,
    val nativeUpdateUrl: String,
    val live: LiveCfg,
    val tracking: TrackingCfg,
    val fcm: FcmCfg,
    val externalSchemes: List<String>
) {
    /** Faqat aniq host mosligi (katta-kichik harf farqsiz). */
    fun isAllowedHost(host: String?): Boolean {
        // Null or blank hosts are rejected; matching is whole-host only, so a subdomain of an
        // allowed host does not match unless it is listed itself.
        if (host.isNullOrBlank()) return false
        val h = host.lowercase()
        return allowedHosts.any {
            it.equals(h, ignoreCase = true)
        }
    }

    /**
     * URL allowlist tekshiruvi: scheme=https va host ro'yxatda bo'lishi shart.
     */
    fun isAllowedUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        return try {
            val u = Uri.parse(url)
            // A missing scheme makes the null-safe `equals` return false, so relative or
            // scheme-less strings are rejected.
            u.scheme.equals("https", true) && isAllowedHost(u.host)
        } catch (_: Exception) { false }
    }

    /**
     * `externalSchemes` ro'yxati ruxsat oladigan scheme/prefixlarni belgilaydi.
     * Entrylar chegara-aware: scheme bo'lsa ("://" siz) faqat shu schema'ga o'rnatiladi,
     * URL prefix bo'lsa faqat shu prefixdan boshlanadigan URLga o'rnatiladi (substring emas — `apple.com`
     * ro'yxatda bo'lsa `apple.com.evil.example` aldanmasin).
     */
    fun isExternal(uri: Uri): Boolean {
        // URIs with no scheme are never treated as external.
        val s = uri.scheme?.lowercase() ?: return false
        val full = uri.toString().lowercase()
        return externalSchemes.any { raw ->
            val p = raw.trim().lowercase()
            when {
                p.isEmpty() -> false
                // Entries without "://" compare as bare schemes; "tel:" becomes "tel" after
                // trimming the trailing colon.
                !p.contains("://") -> p.trimEnd(':') == s
                // A prefix that ends in "/", "?" or "#" carries its own boundary.
                else -> full.startsWith(p) && (full.length == p.length || "/?#".contains(full[p.length]) || "/?#".contains(p.last()))
            }
        }
    }

    companion object {
        /** Build-time fallback. */
        private val DEFAULT by lazy {
            AppConfig(
                schema = 1,
                startUrl = "https://portal.example/?source=app",
                allowedHosts = listOf("portal.example", "www.portal.example", "config-api.example"),
                userAgentSuffix = "PortalApp",
                minNativeVersion = 1,
                nativeUpdateUrl = "https://portal.example/app/",
                live = LiveCfg(defaultPollS = LIVE_DEFAULT_POLL_S, minPollS = LIVE_MIN_POLL_S),
                tracking = TrackingCfg(minIntervalS = 5),
                fcm = FcmCfg("", "", "", ""),
                externalSchemes = listOf(
                    "tel", "mailto", "geo", "tg", "https://t.me", "https://wa.me",
                    "https://maps.google.com", "https://www.google.com/maps", "waze"
                )
            )
        }

        @Volatile private var memo: AppConfig? = null

        fun cached(ctx: Context): AppConfig {
            // Once `memo` is set, shared preferences are not read again in this process.
            memo?.let { return it }
            val loaded = try {
                // Parsing against `DEFAULT` lets stored JSON omit fields and still fill them in.
                prefs(ctx).getString(KEY_JSON, null)?.let { parse(it, DEFAULT) }
            } catch (_: Exception) { null }
            // `DEFAULT` is memoized too, so later calls keep returning it until `load` succeeds.
            return (loaded ?: DEFAULT).also { memo = it }
        }

        /** Tarmoqdan yangilash; xato bo'lsa mavjud (cached/DEFAULT) qaytariladi. */
        suspend fun load(ctx: Context): AppConfig = withContext(Dispatchers.IO) {
            try {
                val (code, text) = Http.getJson(
                    "https://portal.example/app-config.json",
                    mapOf("Accept" to "application/json"),
                    8
                )
                // Only a 2xx status with a non-blank body is parsed; anything else falls through
                // to the cached value.
                if (code in 200..299 && !text.isNullOrBlank()) {
                    val parsed = parse(text, DEFAULT)
                    if (parsed != null) {
                        // The raw text is stored rather than the parsed object, so `cached`
                        // re-parses it after a restart; `apply` writes asynchronously.
                        prefs(ctx).edit().putString(KEY_JSON, text).apply()
                        memo = parsed
                        return@withContext parsed
                    }
                }
            } catch (_: Exception) {
            }
            cached(ctx)
        }

        private fun prefs(ctx: Context): SharedPreferences =
            ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /** null -> parse xatosi / schema yo'q; chaqiruvchi keshlangan yoki DEFAULT'ga yiqiladi. */
        private fun parse(json: String, base: AppConfig): AppConfig? {
            // Malformed JSON yields null, so the caller falls back.
            val o = try { JSONObject(json) } catch (_: Exception) { return null }
            // A document without "schema" is rejected even if its other fields are valid.
            if (!o.has("schema")) return null
            // A missing or all-blank list falls back to the base list.
            val hosts = strList(o.optJSONArray("allowed_hosts")).ifEmpty { base.allowedHosts }
            // external_schemes ro'yxatini ham oqimda override qilsa bo'ladi — bo'sh yuborilsa base qaytadi
            val ext = strList(o.optJSONArray("external_schemes")).ifEmpty { base.externalSchemes }
            // startUrl https bo'lishi va host ro'yxatda bo'lishi shart
            val startRaw = str(o, "start_url", base.startUrl)
            val startHost = try { Uri.parse(startRaw).host } catch (_: Exception) { null }
            // The start URL is checked against the resolved host list, which may be the remote
            // one; a non-https value, or one whose host is not listed, reverts to the base start
            // URL.
            val startUrl = if (startRaw.startsWith("https://", true) && hosts.any { it.equals(startHost, true) }) startRaw else base.startUrl
            val l = o.optJSONObject("live")
            // The minimum poll is floored at `LIVE_MIN_POLL_S`, and the default poll is raised to
            // at least that minimum: with min 10 and default 5, the default becomes 10.
            val minP = (l?.optInt("min_poll_s", base.live.minPollS) ?: base.live.minPollS).coerceAtLeast(LIVE_MIN_POLL_S)
            val defP = (l?.optInt("default_poll_s", base.live.defaultPollS) ?: base.live.defaultPollS).coerceAtLeast(minP)
            val t = o.optJSONObject("tracking")
            // The tracking interval is held at no less than 1.
            val minI = (t?.optInt("min_interval_s", base.tracking.minIntervalS) ?: base.tracking.minIntervalS).coerceAtLeast(1)
            val f = o.optJSONObject("fcm")
            return AppConfig(
                schema = o.optInt("schema", 1),
                startUrl = startUrl,
                allowedHosts = hosts,
                userAgentSuffix = str(o, "user_agent_suffix", base.userAgentSuffix),
                minNativeVersion = o.optInt("min_native_version", base.minNativeVersion),
                nativeUpdateUrl = str(o, "native_update_url", base.nativeUpdateUrl),
                live = LiveCfg(defP, minP),
                tracking = TrackingCfg(minI),
                fcm = FcmCfg(
                    f?.let { strBlankOk(it, "project_id") } ?: "",
                    f?.let { strBlankOk(it, "app_id") } ?: "",
                    f?.let { strBlankOk(it, "api_key") } ?: "",
                    f?.let { strBlankOk(it, "sender_id") } ?: ""
                ),
                externalSchemes = ext
            )
        }

        private fun str(o: JSONObject, key: String, def: String): String {
            // Both a missing key and an explicit JSON null return the default, and so does a
            // whitespace-only value after trimming.
            val v = if (o.isNull(key)) return def else o.optString(key, def).trim()
            return v.ifEmpty { def }
        }

        /** Bo'sh qiymat ham qaytadi (null emas). */
        private fun strBlankOk(o: JSONObject, key: String): String =
            if (o.isNull(key)) "" else o.optString(key, "").trim()

        private fun strList(a: JSONArray?): List<String> {
            if (a == null) return emptyList()
            val r = ArrayList<String>(a.length())
            for (i in 0 until a.length()) {
                // Null entries are skipped; non-string entries go through `optString`, then are
                // trimmed, and blanks are dropped.
                if (a.isNull(i)) continue
                val s = a.optString(i, "").trim()
                if (s.isNotEmpty()) r.add(s)
            }
            return r
        }

        /**
         * Shared preferences file holding the last JSON that parsed successfully.
         */
        private const val PREFS = "rw_app_config"
        private const val KEY_JSON = "json"
    }
}
