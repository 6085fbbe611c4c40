package com.pelnotor.app.live

object LiveDebug {
    /** Разрешён только https-url. */
    fun urlAllowed(url: String): Boolean = url.startsWith("https://")
}
