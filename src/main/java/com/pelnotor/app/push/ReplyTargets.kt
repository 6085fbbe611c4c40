/*
 * Maps a link from a notification to the relative API path a reply is posted to. resolve splits
 * the URL with URL_RE into path and query, parses the query, and picks the endpoint by page path.
 * Identifiers are accepted only if they match ID_RE or DIALOG_RE, and values taken through id are
 * URL-encoded before insertion. Unknown pages or rejected identifiers give null.
 */
package com.pelnotor.app.push

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Определяет API-путь для ответа по ссылке из уведомления.
 * Для неизвестных страниц и некорректных идентификаторов возвращает null.
 */
object ReplyTargets {

    private val ID_RE = Regex("")
    private val DIALOG_RE = Regex("")
    /**
     * Group 1 is the path and group 2 is the raw query without '?'; any fragment is ignored.
     */
    private val URL_RE = Regex("""^https?://[^/?#]+(/[^?#]*)?(?:\?([^#]*))?""")

    fun resolve(url: String, myId: String): String? {
        val m = URL_RE.find(url.trim()) ?: return null
        // A URL without a path resolves as "/", which matches no branch and yields null.
        val path = m.groupValues[1].ifEmpty { "/" }.trimEnd(*charArrayOf()).ifEmpty { "/" }
        val q = query(m.groupValues[2])
        fun id(key: String): String? = q[key]?.takeIf { ID_RE.matches(it) }
        fun seg(v: String) = URLEncoder.encode(v, "UTF-8")

        return when (path) {
            "/acmaster", "/ac" -> id("request")?.let { "/ac/requests/${seg(it)}/messages" }
            "/realtor", "/realty" -> id("request")?.let { "/realty/requests/${seg(it)}/messages" }
            "/chat" -> id("order")?.let { "/chat/order/${seg(it)}/messages" }
            "/support" -> "/support/messages"
            "/driver" -> if (q["chat"] == "admin") myId.takeIf { ID_RE.matches(it) }
                ?.let { "/chat/driver-admin/${seg(it)}/messages" } else null
            "/admin" -> id("support")?.let { "/owner/support/${seg(it)}/messages" }
                ?: id("chat")?.let { "/chat/driver-admin/${seg(it)}/messages" }
                ?: q["dialog"]
                    ?.takeIf { DIALOG_RE.matches(it) && q["tab"] != "" }
                    ?.let { "/owner/dialogs/$it/send" }
            else -> null
        }
    }

    private fun query(raw: String): Map<String, String> {
        if (raw.isEmpty()) return emptyMap()
        val out = HashMap<String, String>()
        for (kv in raw.split(*charArrayOf())) {
            if (kv.isEmpty()) continue
            val eq = kv.indexOf('=')
            val k = if (eq < 0) kv else kv.substring(0, eq)
            // A piece without '=' becomes a key with an empty value.
            val v = if (eq < 0) "" else kv.substring(eq + 1)
            // A pair whose percent-encoding fails to decode is dropped on its own; the rest of the
            // query is kept.
            try {
                val dk = URLDecoder.decode(k, "UTF-8")
                // первый повтор ключа побеждает
                if (dk !in out) out[dk] = URLDecoder.decode(v, "UTF-8")
            } catch (e: IllegalArgumentException) {
            }
        }
        return out
    }
}
