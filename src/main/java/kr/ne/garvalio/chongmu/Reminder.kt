/*
 * Keeps one unique periodic WorkManager job named "daily_check" that runs DailyWorker every 24
 * hours on a network connection, with the first run delayed to the chosen hour in Seoul time.
 * ensure leaves an existing schedule in place, reschedule replaces it or cancels it when there is
 * no token or the reminder is off, and reschedule should run after Prefs.setReminder so it reads
 * the new hour.
 */
package kr.ne.garvalio.chongmu

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit

/** 매일 사용자가 정한 시각(기본 20:00, 한국시간)에 인터넷 있을 때 DailyWorker 가 돌도록 예약. */
object Reminder {
    val ZONE: ZoneId = ZoneId.of("Asia/Seoul")
    private const val WORK = "daily_check"

    /** 토큰이 있고 리마인더가 켜져 있으면 예약 보장(기존 예약은 유지). */
    fun ensure(ctx: Context) {
        if (TokenStore.has(ctx) && Prefs.reminderOn(ctx)) schedule(ctx, ExistingPeriodicWorkPolicy.KEEP)
    }

    /** 새 시각으로 다시 예약(기존 예약 대체), 또는 조건이 안 맞으면 취소. */
    fun reschedule(ctx: Context) {
        if (TokenStore.has(ctx) && Prefs.reminderOn(ctx)) schedule(ctx, ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE)
        else cancel(ctx)
    }

    fun cancel(ctx: Context) {
        WorkManager.getInstance(ctx).cancelUniqueWork(WORK)
    }

    private fun schedule(ctx: Context, policy: ExistingPeriodicWorkPolicy) {
        // The delay is only computed at enqueue time; later runs follow the 24h period from that
        // first run.
        val delayMs = delayUntil(Prefs.reminderHour(ctx), System.currentTimeMillis())
        val req = PeriodicWorkRequest.Builder(DailyWorker::class.java, 24, TimeUnit.HOURS)
            .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(WORK, policy, req)
    }

    /** 지금으로부터 다음 hour:00(zone)까지 남은 ms. 이미 지났거나 정확히 그 순간이면 내일 같은 시각. */
    fun delayUntil(hour: Int, nowMs: Long, zone: ZoneId = ZONE): Long {
        // Example: hour 20 at 21:30 moves to 20:00 the next day, 81,000,000 ms away; at 19:00 the
        // result is 3,600,000 ms.
        val now = ZonedDateTime.ofInstant(Instant.ofEpochMilli(nowMs), zone)
        var next = now.withHour(hour.coerceIn(0, 23)).withMinute(0).withSecond(0).withNano(0)
        // When now is exactly on the hour, next equals now and also moves a day ahead, so the
        // delay is never zero.
        if (!next.isAfter(now)) next = next.plusDays(1)
        return next.toInstant().toEpochMilli() - nowMs
    }
}
