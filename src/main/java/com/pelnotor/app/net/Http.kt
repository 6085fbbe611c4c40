/*
 * Runs blocking HTTP calls through one lazily built OkHttpClient and returns the status code with
 * the body text. getJson and postJson only fix the method before delegating to request. A positive
 * per-call timeout builds a derived client from the shared one, and any exception becomes (0,
 * null).
 */
package com.pelnotor.app.net

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Общий OkHttpClient с таймаутами по умолчанию.
object Http {
    /**
     * peekBody reads at most 1 MiB, so a longer body is truncated rather than rejected.
     */
    private const val MAX_BODY = 1_048_576L

    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .callTimeout(25, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    fun getJson(url: String, headers: Map<String, String> = emptyMap(), timeoutS: Int = 0) =
        request("GET", url, headers, null, timeoutS)

    fun postJson(url: String, headers: Map<String, String> = emptyMap(), body: String, timeoutS: Int = 0) =
        request("POST", url, headers, body, timeoutS)

    /** Мапит любую ошибку в (0, null). */
    fun request(
        method: String,
        url: String,
        headers: Map<String, String> = emptyMap(),
        body: String? = null,
        timeoutS: Int = 0,
    ): Pair<Int, String?> = try {
        val m = method.uppercase()
        val req = Request.Builder().url(url)
        var ct: String? = null
        for ((k, v) in headers) {
            // Content-Type is matched case-insensitively and pulled out because OkHttp takes it
            // from the body's media type. Other headers replace any earlier value with the same
            // name.
            if (k.equals("Content-Type", true)) ct = v else req.header(k, v)
        }
        // GET and HEAD carry no body. Every other method sends the body, or an empty string, with
        // JSON UTF-8 as the default type.
        if (m == "GET" || m == "HEAD") req.method(m, null)
        else req.method(m, (body ?: "").toRequestBody((ct ?: "application/json; charset=utf-8").toMediaTypeOrNull()))
        // A positive timeoutS sets the call, read and connect timeouts together, so 5 gives 5s
        // each. The write timeout stays at 15s.
        val base = if (timeoutS > 0) {
            val s = timeoutS.toLong()
            client.newBuilder().callTimeout(s, TimeUnit.SECONDS).readTimeout(s, TimeUnit.SECONDS)
                .connectTimeout(s, TimeUnit.SECONDS).build()
        } else client
        // execute blocks the calling thread. Error statuses such as 404 return with their body,
        // not as (0, null).
        base.newCall(req.build()).execute().use { r ->
            r.code to r.peekBody(MAX_BODY).string()
        }
    } catch (_: Exception) {
        0 to null
    }
}
