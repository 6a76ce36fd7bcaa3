/*
 * Builds and posts the app's notifications on two channels: one summary of pending transactions,
 * built from a server JSON object, and fixed-id notices for connection problems and one-off
 * information. summary reads total, channels and url from that object and combines them with the
 * last transaction line kept in Prefs, then either posts or withdraws the summary. Notices all go
 * through notice on the app channel. Both kinds open MainActivity at a URL through open and are
 * posted through post, which quietly skips when permission is missing. Whenever the summary is
 * withdrawn, the stored last line is cleared too.
 */
package kr.ne.garvalio.chongmu

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONObject

/**
 * 알림은 두 계열입니다.
 *   1) 요약(대기 거래)  2) 예외(연결/기본 채널)와 부가 안내.
 *
 * [요약] 한 알림(1001)으로 대기 건수와 마지막 거래 한 줄을 보여 줍니다.
 * [예외] 연결/기본 채널은 1002, 부가 안내는 1003 고정 번호를 씁니다.
 */
object Notifier {

    const val CH_BANK = "bank"   // 대기 거래 요약
    const val CH_APP  = "app"    // 연결·정보 예외

    private const val ID_SUMMARY = 1001  // 대기 거래 — 한 장
    private const val ID_CONN    = 1002  // 연결/기본 채널 예외
    private const val ID_NOTICE  = 1003  // 부가 안내

    /**
     * ALERT posts the summary with sound and SILENT posts it quietly. REFRESH is also quiet, but
     * it only updates a summary already on screen and never brings back one the user dismissed.
     */
    enum class Mode { ALERT, SILENT, REFRESH }

    /**
     * Creating a channel that already exists keeps the user's settings, so this can run on every
     * start; it must run before anything is posted to these channels.
     */
    fun createChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(CH_BANK, ctx.getString(R.string.ch_bank), NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = ctx.getString(R.string.ch_bank_desc) }
        )
        nm.createNotificationChannel(
            NotificationChannel(CH_APP, ctx.getString(R.string.ch_app), NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = ctx.getString(R.string.ch_app_desc) }
        )
    }

    // ── 요약 ─────────────────────────────────────────────

    private fun money(n: Long): String =
        "${NumberFormat.getNumberInstance(Locale.KOREA).format(n)}원"

    /** 마지막 거래 한 줄. */
    fun lineOf(item: JSONObject): String {
        // optInt gives 0 when type is missing, so such items get the generic label.
        val kind = when (item.optInt("type")) {
            1 -> "입금"
            2 -> "출금"
            else -> "거래"
        }
        val who = item.optString("name").trim()
        // For example, type 1, amount 50000 and name "ABC" give "최근 입금 50,000원 · ABC"; a blank
        // name drops the separator and name.
        return "최근 $kind ${money(item.optLong("amount"))}" + if (who.isNotEmpty()) " · $who" else ""
    }

    /** pending 응답(total, channels, url)으로 대기 거래 요약 알림을 갱신합니다. */
    fun summary(ctx: Context, pending: JSONObject?, mode: Mode, daily: Boolean = false) {
        // A null response leaves whatever is shown untouched, while a zero or missing total clears
        // the summary and the stored line.
        if (pending == null) return
        val total = pending.optInt("total", 0)
        if (total <= 0) {
            cancel(ctx, ID_SUMMARY)
            Prefs.setLastLine(ctx, null)
            return
        }
        // If the system query in showing fails, it reports false, so the refresh is skipped.
        if (mode == Mode.REFRESH && !showing(ctx, ID_SUMMARY)) return

        val chans = pending.optJSONArray("channels")
        // The breakdown is built only for two or more channels. Two entries A/3 and B/2 give "A 3
        // · B 2"; a single channel leaves it empty.
        val perChannel = if (chans != null && chans.length() > 1) (0 until chans.length())
            .mapNotNull { chans.optJSONObject(it) }
            .joinToString(" · ") { "${it.optString("siteName")} ${it.optInt("count")}" }
        else ""

        val last = Prefs.lastLine(ctx)
        // The collapsed line takes the stored last line first, then the breakdown, then the tap
        // hint. The expanded body stacks whichever of these exist, one per line, always ending
        // with the hint.
        val baseLine = last ?: perChannel.ifEmpty { "눌러서 확인하고 장부에 등록하세요" }
        val title = if (daily) "확인 대기 ${total}건이 있습니다" else "확인 대기 ${total}건"
        val body = listOfNotNull(last, perChannel.ifEmpty { null }, "눌러서 확인하고 장부에 등록하세요").joinToString("\n")

        val fromServer = pending.optString("url")
        // The response URL is used only when Urls.isOurs accepts it; otherwise the fixed inbox
        // page opens.
        val target = if (Urls.isOurs(fromServer)) fromServer
            else "https://app.example/channel-admin/account-transactions?inbox=1"
        val b = NotificationCompat.Builder(ctx, CH_BANK)
            .setSmallIcon(R.drawable.ic_stat_bank)
            .setContentTitle(title)
            .setContentText(baseLine)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setNumber(total)
            .setColor(ContextCompat.getColor(ctx, R.color.brand_blue))
            .setContentIntent(open(ctx, target, ID_SUMMARY))
            .setAutoCancel(true)
            // ALERT일 때만 소리를 냅니다.
            .setSilent(mode != Mode.ALERT)

        // Posting under the same id replaces the current summary instead of adding a second one.
        post(ctx, ID_SUMMARY, b)
    }

    // ── 예외 ─────────────────────────────────────────────

    /** 휴대폰 연결 끊김 알림 — 요약은 내립니다. */
    fun disconnected(ctx: Context) {
        cancel(ctx, ID_SUMMARY)
        Prefs.setLastLine(ctx, null)
        notice(ctx, ID_CONN, "휴대폰 연결이 끊겼습니다",
            "은행 알림을 보내지 못했습니다. 눌러서 휴대폰을 다시 연결해 주세요",
            "https://app.example/app/connect")
    }

    /** 기본 채널을 다시 골라 달라는 알림 — 비어 있는 메시지는 기본 문구로 바꿉니다. */
    fun defaultSite(ctx: Context, msg: String?) {
        // Shares ID_CONN with disconnected, so each replaces the other, and cancelConn removes
        // whichever is showing.
        notice(ctx, ID_CONN,
            "기본 채널을 다시 골라 주세요",
            msg?.takeIf { it.isNotBlank() }
                ?: "은행 알림을 받을 기본 채널을 다시 골라 주세요. 알림은 앱에 보관했다가 다시 보냅니다",
            "https://app.example/app/connect")
    }

    /** 단발 안내 — 요약·연결 알림과 겹치지 않는 번호. */
    fun info(ctx: Context, title: String, msg: String, url: String = "https://app.example/app/connect") =
        notice(ctx, ID_NOTICE, title, msg, url)

    // ── 정리 ─────────────────────────────────────────────

    fun clearAll(ctx: Context) {
        cancel(ctx, ID_SUMMARY); cancel(ctx, ID_CONN); cancel(ctx, ID_NOTICE)
        Prefs.setLastLine(ctx, null)
    }

    /** 연결 끊김 알림만 내립니다. */
    fun cancelConn(ctx: Context) = cancel(ctx, ID_CONN)

    // ── 내부 ─────────────────────────────────────────────

    private fun notice(ctx: Context, id: Int, title: String, msg: String, url: String) {
        val b = NotificationCompat.Builder(ctx, CH_APP)
            .setSmallIcon(R.drawable.ic_stat_bank)
            .setContentTitle(title)
            .setContentText(msg)
            .setStyle(NotificationCompat.BigTextStyle().bigText(msg))
            .setColor(ContextCompat.getColor(ctx, R.color.brand_blue))
            .setContentIntent(open(ctx, url, id))
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
        // setOnlyAlertOnce lets a repost under the same id update the text without sounding again.
        post(ctx, id, b)
    }

    /**
     * The notification id doubles as the request code, so each id keeps its own PendingIntent.
     * FLAG_UPDATE_CURRENT puts in the newest URL when an id is posted again.
     */
    private fun open(ctx: Context, url: String, req: Int): PendingIntent = PendingIntent.getActivity(
        ctx, req, MainActivity.intentFor(ctx, url),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    private fun post(ctx: Context, id: Int, b: NotificationCompat.Builder) {
        // On API 33 and later without POST_NOTIFICATIONS the notification is dropped with no
        // retry, and a SecurityException from notify is swallowed the same way.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) return
        try {
            NotificationManagerCompat.from(ctx).notify(id, b.build())
        } catch (_: SecurityException) { }
    }

    private fun cancel(ctx: Context, id: Int) {
        try { NotificationManagerCompat.from(ctx).cancel(id) } catch (_: Exception) { }
    }

    /**
     * Matches by id among this app's active notifications; any failure counts as not showing.
     */
    private fun showing(ctx: Context, id: Int): Boolean = try {
        ctx.getSystemService(NotificationManager::class.java)?.activeNotifications?.any { it.id == id } == true
    } catch (_: Exception) {
        false
    }
}
