/*
 * Gates each extracted alert text before it is queued for upload. Every source calls accept, which
 * checks the token and the source's toggle, normalizes the text, and rejects empty or recently
 * seen text. It then stores the trimmed original with its club-only flag in AlertQueue and asks
 * SendWorker to run.
 */
package kr.ne.garvalio.chongmu

import android.content.Context

/**
 * 수집 파이프라인의 관문 — 소스(알림 리스너 등)가 추출한 원문 하나를
 * 여기로 넘기면 토큰·토글 확인과 중복제거를 거쳐 전송 큐에 넣고 워커를 켠다.
 */
object Collector {
    /** 기본 중복 차단 창(10분). */
    const val DEDUPE_MS = 10 * 60 * 1000L

    /**
     * Gives sources the same keyword set that Prefs holds, so extraction and settings stay in
     * step.
     */
    fun words(ctx: Context): Words = Prefs.words(ctx)

    /**
     * @param longDedupe true 면 같은 정규화 본문을 2일 동안, 아니면 DEDUPE_MS 동안 한 번만 받는다.
     * @return 큐에 접수했으면 true
     */
    fun accept(
        ctx: Context,
        text: String,
        receivedAt: Long,
        kind: String,
        app: String,
        source: String, // "sms" | "kakao" | 앱 패키지명 — Prefs.isOn 게이트 키
        longDedupe: Boolean = false,
    ): Boolean {
        if (!TokenStore.has(ctx)) return false // 연결 전엔 보관조차 안 한다
        // 켜 둔(체크돼 있는) 항목만 전송
        if (!Prefs.isOn(ctx, source)) return false
        // The normalized form is used only for the empty check and as the dedupe key; the queue
        // gets the trimmed original.
        val norm = AlertFilter.normalize(text)
        if (norm.isEmpty()) return false
        // The window is 172,800,000 ms (2 days) for long dedupe, or 600,000 ms otherwise. The text
        // is accepted only when Prefs.firstTime reports it as new within that window.
        if (!Prefs.firstTime(ctx, norm, if (longDedupe) Prefs.SEEN_KEEP_MS else DEDUPE_MS)) return false
        AlertQueue.add(
            ctx, text.trim(), receivedAt, kind, app,
            Prefs.clubOnly(ctx).contains(source)
        )
        // The worker is enqueued after every accepted item, not only the first.
        SendWorker.enqueue(ctx)
        return true
    }
}
