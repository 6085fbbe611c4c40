package com.pelnotor.app.live

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Драйвер «проверка по таймеру»: строит состояние ОДИН раз
 * (LiveCards.checkNow), а не каждая карточка со своим фоновым циклом.
 *
 * Расписание СТАБИЛЬНОЕ (KEEP): уже поставленная работа не пересоздаётся.
 */
class LiveCheckWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    /**
     * Every path returns success, including a swallowed exception, so WorkManager never retries or
     * backs off this work.
     */
    override suspend fun doWork(): Result {
        try {
            // The check runs twice: a cold process may simply not have loaded cards yet. If none
            // exist after loading, exit without calling checkNow.
            if (!LiveCards.hasPolls()) {
                // Холодный процесс: карточки ещё не загружены.
                LiveCards.ensureLoaded(applicationContext)
                if (!LiveCards.hasPolls()) return Result.success()
            }
            LiveCards.checkNow(applicationContext)
        } catch (e: Exception) { }
        // Ошибка проверки не должна бэкоффить периодику.
        return Result.success()
    }

    companion object {
        private const val PERIODIC = "rw-live-check"
        private const val ONCE = "rw-live-check-now"

        /**
         * 15 minutes is WorkManager's minimum periodic interval; shorter values would be raised to
         * it.
         */
        private const val PERIOD_MIN = 15L
        private val online = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED).build()

        /** Стабильный периодик — но только если есть источник данных для
         *  драйвера. */
        fun schedulePeriodic(ctx: Context) {
            // This is gated on hasDriverPoll, not hasPolls. Cancelling stops periodic work that
            // was queued while a source still existed.
            if (!LiveCards.hasDriverPoll()) {
                // Источника данных нет — периодик не нужен.
                cancelPeriodic(ctx)
                return
            }
            try {
                val req = PeriodicWorkRequestBuilder<LiveCheckWorker>(PERIOD_MIN, TimeUnit.MINUTES)
                    .setConstraints(online)
                    .build()
                // With KEEP, already-queued work keeps its old period and constraints until
                // cancelPeriodic is called.
                WorkManager.getInstance(ctx.applicationContext)
                    .enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, req)
            } catch (e: Exception) { }
        }

        fun cancelPeriodic(ctx: Context) {
            try {
                WorkManager.getInstance(ctx.applicationContext).cancelUniqueWork(PERIODIC)
            } catch (e: Exception) { }
        }

        /** Разовый догон — REPLACE не копит. */
        fun checkSoon(ctx: Context) {
            try {
                val req = OneTimeWorkRequestBuilder<LiveCheckWorker>()
                    .setConstraints(online)
                    .build()
                // ONCE is a separate unique name from PERIODIC, so REPLACE only swaps a pending
                // one-shot check and never touches the periodic one.
                WorkManager.getInstance(ctx.applicationContext)
                    .enqueueUniqueWork(ONCE, ExistingWorkPolicy.REPLACE, req)
            } catch (e: Exception) { }
        }
    }
}
