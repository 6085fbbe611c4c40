@file:JvmName("LiveCardSpecKt")

package com.pelnotor.app.live

import org.json.JSONObject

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
