/*
 * The daily check that Reminder schedules: asks Api.status, saves the word dictionary, posts the
 * daily summary of what waits and sends what is still queued.
 */
package kr.ne.garvalio.chongmu

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.IOException

class DailyWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        val ctx = applicationContext
        val token = TokenStore.get(ctx) ?: return Result.success()
        val r = try { Api.status(token) } catch (_: IOException) { return Result.retry() }
        when {
            r.code in 200..299 -> {
                Prefs.saveWords(ctx, r.json?.optJSONObject("words"))
                Notifier.summary(ctx, r.json?.optJSONObject("pending"), Notifier.Mode.ALERT, daily = true)
                if (AlertQueue.size(ctx) > 0) SendWorker.enqueue(ctx)
            }
            r.code == 401 -> SendWorker.revoked(ctx)
            r.code >= 500 -> return Result.retry()
        }
        return Result.success()
    }
}
