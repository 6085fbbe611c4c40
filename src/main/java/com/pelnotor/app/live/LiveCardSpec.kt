package com.pelnotor.app.live

import android.content.Context
import android.graphics.Color

import com.pelnotor.app.R

import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject

data class LiveCardSpec(
    val id: String,
    /** false — карта неактивна. */
    val active: Boolean,
    val role: String,                 // "client" | "driver"
    val title: String,
    val text: String,
    val subText: String,
    val progress: LiveProgress?,
    val color: Int,
    val actions: List<LiveAction>,
    val openUrl: String?,
    /** Ключ группы карты; "" — без группы. */
    val group: String = "",
) {
    val isDriver: Boolean get() = role == "driver"

    // ─── Парсинг ──────────────────────────────────────────────────────────────

    companion object {

        /** Разобрать спецификацию из JSON-строки. Пустая строка → неактивная
         *  карта, битая → null. */
        fun parse(json: String?, fallbackId: String = ""): LiveCardSpec? {
            // Null or blank input gives an inactive card, never null; only malformed JSON gives
            // null.
            if (json.isNullOrBlank()) return inactive(fallbackId)
            return try {
                fromJson(JSONObject(json), fallbackId)
            } catch (_: Exception) {
                null
            }
        }

        fun inactive(id: String) = LiveCardSpec(
            id = id.ifBlank { "card" },
            active = false,
            role = "client",
            title = "",
            text = "",
            subText = "",
            progress = null,
            color = LIVE_DEFAULT_COLOR,
            actions = emptyList(),
            openUrl = null,
        )

        /** Карта-заглушка с текстами из ресурсов. */
        fun placeholder(ctx: Context) = LiveCardSpec(
            id = "placeholder",
            active = true,
            role = "client",
            title = ctx.getString(R.string.live_placeholder_title),
            text = ctx.getString(R.string.live_placeholder_text),
            subText = "",
            progress = null,
            color = LIVE_DEFAULT_COLOR,
            actions = emptyList(),
            openUrl = null,
        )

        /** Карта водителя для трекинга с заданными заголовком и текстом. */
        fun forTracking(title: String, text: String) = LiveCardSpec(
            id = "tracking",
            active = true,
            role = "driver",
            title = title,
            text = text,
            subText = "",
            progress = null,
            color = LIVE_DEFAULT_COLOR,
            actions = emptyList(),
            openUrl = null,
        )

        fun fromJson(o: JSONObject, fallbackId: String = ""): LiveCardSpec {
            // The id is the first non-blank of JSON "id", fallbackId, then "card".
            val id = o.str("id").ifBlank { fallbackId }.ifBlank { "card" }
            // active: если явно не прислали — активна при наличии title или text.
            val hasTitle = o.has("title")
            // A "title" or "text" key that is present makes the card active, even when its value
            // is blank or null.
            val active = o.optBoolean("active", hasTitle || o.has("text"))

            val progress = o.optJSONObject("progress")?.let { p ->
                LiveProgress(
                    // pct ограничиваем 0..100, NaN → 0.
                    pct = run {
                        // Example: 42.6 → 43, -5 → 0, 150 → 100.
                        val d = p.optDouble("pct", 0.0)
                        (if (d.isNaN()) 0.0 else d).coerceIn(0.0, 100.0).roundToInt()
                    },
                    fromLabel = p.str("from_label"),
                    toLabel = p.str("to_label"),
                    etaText = p.str("eta_text"),
                )
            }

            // Пустой или нераспознанный цвет → цвет по умолчанию.
            val color = try {
                val hex = o.str("color")
                // parseColor throws on unknown names or formats, and the catch maps that to the
                // default.
                if (hex.isBlank()) LIVE_DEFAULT_COLOR else Color.parseColor(hex)
            } catch (_: Exception) {
                LIVE_DEFAULT_COLOR
            }

            // Берём не больше LIVE_MAX_ACTIONS годных действий; id по умолчанию —
            // "a" + номер элемента, начиная с 1.
            val actions = buildList {
                val arr = o.optJSONArray("actions") ?: return@buildList
                var i = 0
                // Only accepted actions count toward the limit; skipped elements do not.
                while (i < arr.length() && size < LIVE_MAX_ACTIONS) {
                    val a = arr.optJSONObject(i)
                    // Incremented before use, so a default id is the 1-based array position,
                    // skipped elements included: the third element becomes "a3".
                    i++
                    if (a == null) continue
                    val label = a.str("label")
                    if (label.isBlank()) continue
                    val call = a.str("call").ifBlank { null }
                    val url = a.str("url").ifBlank { null }
                    // An action needs a call or a url; with neither it is dropped.
                    if (call == null && url == null) continue
                    add(LiveAction(id = a.str("id").ifBlank { "a$i" }, label = label, call = call, url = url))
                }
            }

            return LiveCardSpec(
                id = id,
                active = active,
                role = if (o.str("role") == "driver") "driver" else "client",
                title = o.str("title"),
                text = o.str("text"),
                subText = o.str("sub_text"),
                progress = progress,
                color = color,
                actions = actions,
                openUrl = o.str("open_url").ifBlank { null },
                group = o.str("group"),
            )
        }
    }

    /** Сериализовать обратно в JSON в том же формате, что разбирает [fromJson]. */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("active", active)
        put("role", role)
        put("title", title)
        put("text", text)
        put("sub_text", subText)
        progress?.let { put("progress", it.toJson()) }
        // Alpha is kept: 0x801595ED → "#801595ed", which parses back to the same color.
        put("color", String.format("#%08x", color))
        put("actions", JSONArray().apply { actions.forEach { put(it.toJson()) } })
        openUrl?.let { put("open_url", it) }
        // An empty group is omitted; str() reads a missing key back as "".
        if (group.isNotEmpty()) put("group", group)
    }
}

/**
 * Opaque ARGB; toInt() is needed because the literal exceeds Int.MAX_VALUE.
 */
val LIVE_DEFAULT_COLOR = 0xFF1595ED.toInt()

/** Привести значение из JSON к плоскому String: отсутствует или `null` → `""`, иначе `optString`, далее `trim()`. */
fun JSONObject.str(key: String): String =
    if (isNull(key)) "" else optString(key, "").trim()

/** Поля верхнего уровня JSONObject → String→String map; null → пустая map. */
fun JSONObject?.toStringMap(): Map<String, String> {
    if (this == null) return emptyMap()
    val m = LinkedHashMap<String, String>()
    // Values are not trimmed, unlike str(). LinkedHashMap keeps the order in which keys() returns
    // them.
    for (k in keys()) m[k] = optString(k, "")
    return m
}

/** Интервал поллинга по умолчанию (с). */
const val LIVE_DEFAULT_POLL_S = 20
/** Нижняя граница интервала поллинга (с). */
const val LIVE_MIN_POLL_S = 10
/** Сколько кнопок-действий берём. */
const val LIVE_MAX_ACTIONS = 3
