package com.pelnotor.app.live

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Фоновый цикл проверки для каждой карточки: дергает url по интервалу и
 * отдает ответ в LiveCards.applyResponse.
 */
class LivePoller(
    private val ctx: Context,
    private val scope: CoroutineScope,
) {
    private val jobs = HashMap<String, Job>()
    private val specs = HashMap<String, PollSpec>()

    /** Привести набор циклов в соответствие с полным набором карточек. */
    fun sync(wanted: Collection<PollSpec>) {
        val wantIds = wanted.map { it.id }.toSet()
        // Убрать циклы снятых карточек.
        for (id in jobs.keys.toList()) {
            if (id !in wantIds) {
                jobs.remove(id)?.cancel()
                specs.remove(id)
            }
        }
        // Стартовать новые, перезапустить ТОЛЬКО те, у кого поменялся
        // spec или цикл уже не активен.
        for (p in wanted) {
            val existing = jobs[p.id]
            // An unchanged spec with a running job is left alone, so its delay timer is not reset
            // on every sync.
            if (existing != null && existing.isActive && specs[p.id] == p) continue
            jobs[p.id]?.cancel()
            specs[p.id] = p
            jobs[p.id] = scope.launch { loop(p) }
        }
    }

    /** Гасит все циклы. */
    fun stop() {
        for (j in jobs.values) j.cancel()
        jobs.clear()
        specs.clear()
    }

    private suspend fun loop(p: PollSpec) {
        // Экспоненциальный бэкофф при неудаче: интервал×2^min(fails,6),
        // не больше минуты (но не меньше интервала); успех сбрасывает
        // fails. 401/403 останавливает цикл.
        var fails = 0
        // The first request waits one full interval rather than firing at once.
        delay(p.intervalS * 1000L)
        while (scope.isActive) {
            // Запрос сети — на IO.
            val (code, body) = try {
                withContext(Dispatchers.IO) {
                    // POST — с пустым JSON-телом, иначе GET.
                    if (p.method == "POST") Shell.post(p.url, p.headers, "{}")
                    else Shell.get(p.url, p.headers)
                }
            } catch (e: CancellationException) {
                // Cancellation from stop() or sync() must end the loop, not count as a failed
                // request.
                throw e
            } catch (e: Exception) {
                // -1 with a null body marks a network error; it is still passed to applyResponse.
                Pair(-1, null)
            }

            val ok = LiveCards.applyResponse(ctx, p, code, body)
            // This break runs after the response is applied. The job then becomes inactive, so the
            // next sync restarts it.
            if (code == 401 || code == 403) break
            fails = if (ok) 0 else fails + 1
            val base = p.intervalS * 1000L
            val wait = if (fails == 0) base
                       else maxOf(base, minOf(60_000L, base shl minOf(fails, 6)))
            delay(wait)
        }
    }
}
