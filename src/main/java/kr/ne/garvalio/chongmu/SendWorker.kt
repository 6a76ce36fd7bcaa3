/*
 * Uploads the queued alerts one by one with Api.bankAlert. A 2xx answer removes the item, keeps
 * its line as the last line and posts the summary of what waits; 401 disconnects the phone and
 * 409 asks for a default channel, both keeping the queue; another 4xx drops the item for good;
 * a connection failure or 5xx retries later.
 */
package kr.ne.garvalio.chongmu

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.IOException

class SendWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        val ctx = applicationContext
        val token = TokenStore.get(ctx) ?: return Result.success()
        for (item in AlertQueue.all(ctx)) {
            val r = try { Api.bankAlert(token, item) } catch (_: IOException) { return Result.retry() }
            when (r.code) {
                in 200..299 -> {
                    AlertQueue.remove(ctx, listOf(item.id))
                    r.json?.optJSONObject("item")?.let { Prefs.setLastLine(ctx, Notifier.lineOf(it)) }
                    Notifier.cancelConn(ctx)
                    Notifier.summary(ctx, r.json?.optJSONObject("pending"), Notifier.Mode.ALERT)
                }
                401 -> { revoked(ctx); return Result.success() }
                409 -> { Notifier.defaultSite(ctx, r.str("message")); return Result.success() }
                in 400..499 -> AlertQueue.remove(ctx, listOf(item.id)) // 서버가 영구 거절
                else -> return Result.retry()
            }
        }
        return Result.success()
    }

    companion object {
        private const val WORK = "send_alerts"

        /** 업로드 예약. 실행 중이면 그 뒤에 이어 붙여 새로 들어온 알림도 보낸다. */
        fun enqueue(ctx: Context) {
            val req = OneTimeWorkRequest.Builder(SendWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(ctx).enqueueUniqueWork(WORK, ExistingWorkPolicy.APPEND_OR_REPLACE, req)
        }

        /** 서버가 토큰을 모른다(401): 연결 끊김 안내, 토큰 삭제, 리마인더 취소. 대기열은 남긴다. */
        fun revoked(ctx: Context) {
            Notifier.disconnected(ctx)
            TokenStore.clear(ctx)
            Reminder.cancel(ctx)
        }
    }
}
