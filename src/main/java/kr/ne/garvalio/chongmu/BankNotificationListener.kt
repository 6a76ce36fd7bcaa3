/*
 * Reads posted status-bar notifications and turns those that look like payment or deposit messages
 * into queued alerts. Each notification first passes a filter for its own package, ongoing flags
 * and group summaries. Its title, texts and settings are read once. It then takes exactly one of
 * three branches: KakaoTalk, SMS or checked messenger apps, or any other package treated as a bank
 * app. Every candidate text goes through an AlertFilter extractor and then Collector.accept, which
 * applies the token, toggle and dedupe gates again. Unchecked packages that look like banks are
 * only remembered in Prefs so that BankApps.json can offer them later.
 */
package kr.ne.garvalio.chongmu

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat

/**
 * 상태바 알림을 읽는 리스너.
 *
 * 경로:
 *  1) 카카오톡(kakao) — 1:1 대화만, MessagingStyle 메시지 단위로 AlertFilter.fromKakao.
 *  2) 문자(sms)·체크된 메신저 앱 — 메시지 단위(없으면 줄 단위)로 AlertFilter.fromMessage.
 *  3) 체크된 은행 앱 — AlertFilter.fromBankApp. 체크 안 된 앱은 은행 알림처럼
 *     보이면 최근 목록에만 기록하고 아무것도 보내지 않는다.
 * 진행 중 알림·요약 묶음은 무시하고, 접수는 Collector.accept 에서 게이트를 거친다.
 */
class BankNotificationListener : NotificationListenerService() {
    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        sbn ?: return
        // Any exception is swallowed so that one malformed notification cannot crash the listener
        // service.
        try { handle(sbn) } catch (_: Exception) {}
    }

    private fun handle(sbn: StatusBarNotification) {
        val pkg = sbn.packageName ?: return
        if (pkg == packageName) return // 앱 자신의 알림은 무시
        val n = sbn.notification ?: return
        // Infix and binds tighter than !=, so each flag is masked before it is compared with zero.
        if (sbn.isOngoing || n.flags and Notification.FLAG_ONGOING_EVENT != 0 ||
            n.flags and Notification.FLAG_GROUP_SUMMARY != 0
        ) return // 진행 중 알림(다운로드 등) · 요약 묶음 — 거래 알림 아님
        val ex = n.extras ?: return
        // Falls back to the big-style title when the normal title is missing.
        val title = (ex.getCharSequence(Notification.EXTRA_TITLE)
            ?: ex.getCharSequence(Notification.EXTRA_TITLE_BIG))?.toString().orEmpty()
        val big = ex.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString().orEmpty()
        val text = ex.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
        val lines = ex.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
            ?.mapNotNull { it?.toString() } ?: emptyList()
        // The keyword set, token presence and checked set are read once here and shared by every
        // branch below.
        val words = Collector.words(this)
        val hasToken = TokenStore.has(this)
        val chosen = Prefs.chosen(this)
        // A post time of zero or less is replaced with the current time.
        val postedAt = sbn.postTime.takeIf { it > 0 } ?: System.currentTimeMillis()

        // (1) 카카오톡 — 그룹 대화는 제외, 메시지 단위 우선.
        if (pkg == "com.kakao.talk") {
            if (!hasToken || !chosen.contains("kakao")) return
            val style = messagingStyle(n)
            // A conversation counts as a group if either the raw extras flag or the extracted
            // style says so, and group chats are dropped entirely.
            if (ex.getBoolean("android.isGroupConversation", false) || style?.isGroupConversation == true) return
            val msgs = style?.messages.orEmpty()
            if (msgs.isNotEmpty()) {
                for (m in msgs) {
                    // A blank sender name falls back to the notification title.
                    val who = m.person?.name?.toString()?.takeIf { it.isNotBlank() } ?: title
                    val norm = AlertFilter.fromKakao(who, m.text?.toString(), words) ?: continue
                    // Each message keeps its own timestamp when positive. The 2-day dedupe window
                    // stops a message that is carried again in later updates of the same
                    // conversation from being queued twice.
                    Collector.accept(this, norm, m.timestamp.takeIf { it > 0 } ?: postedAt,
                        "notification", pkg, "kakao", longDedupe = true)
                }
                return
            }
            // Without MessagingStyle messages, the expanded text is preferred over the short text.
            val norm = AlertFilter.fromKakao(title, if (big.isNotEmpty()) big else text, words) ?: return
            Collector.accept(this, norm, postedAt, "notification", pkg, "kakao")
            return
        }
        // (2) 문자 + 체크된 메신저 앱. 집계 회피를 위해 메시지 단위 우선.
        val source = when {
            AlertFilter.MESSAGE_APPS.contains(pkg) -> "sms"
            chosen.contains(pkg) && AlertFilter.MESSENGER_APPS.contains(pkg) -> pkg
            else -> null
        }
        if (source != null) {
            if (!hasToken || !chosen.contains(source)) return
            val msgs = messagingStyle(n)?.messages.orEmpty()
            if (msgs.isNotEmpty()) {
                for (m in msgs) {
                    val who = m.person?.name?.toString() ?: title
                    // Messages without text are skipped rather than parsed.
                    val body = (m.text ?: continue).toString()
                    val norm = AlertFilter.fromMessage(who, body, words) ?: continue
                    Collector.accept(this, norm, m.timestamp.takeIf { it > 0 } ?: postedAt,
                        "notification", pkg, source, longDedupe = true)
                }
            } else {
                // Inbox-style lines are parsed one by one. Otherwise a single body is used, and
                // the long dedupe window is applied only to the line-by-line case.
                val bodies = lines.ifEmpty { listOf(if (big.isNotEmpty()) big else text) }
                for (b in bodies) {
                    val norm = AlertFilter.fromMessage(title, b, words) ?: continue
                    Collector.accept(this, norm, postedAt,
                        "notification", pkg, source, longDedupe = lines.isNotEmpty())
                }
            }
            return
        }
        // (3) 은행 앱 — 체크된 패키지만 전송한다.
        val bodyText = if (big.isNotEmpty()) big else text.ifEmpty { lines.joinToString("\n") }
        if (!chosen.contains(pkg)) {
            // 체크 안 된 앱: 은행 알림처럼 보이면 최근 목록에만 기록
            if (AlertFilter.looksBank(title, bodyText, words))
                // The label is resolved now, with the extras as a fallback, so the recent list
                // keeps a readable name even after the app is removed.
                Prefs.recordRecent(this, pkg, BankApps.label(this, pkg, ex))
            return
        }
        if (!hasToken) return
        val norm = AlertFilter.fromBankApp(BankApps.label(this, pkg, ex), title, bodyText, words)
            ?: return
        // The package is passed as the source, so Collector's toggle check uses the same key that
        // chosen was checked against.
        Collector.accept(this, norm, postedAt, "notification", pkg, pkg)
    }

    /**
     * Returns null when the style cannot be extracted, and callers treat that the same as having
     * no messages.
     */
    private fun messagingStyle(n: Notification): NotificationCompat.MessagingStyle? = try {
        NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)
    } catch (_: Exception) { null }
}
