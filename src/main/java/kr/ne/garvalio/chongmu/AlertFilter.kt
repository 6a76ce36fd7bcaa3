package kr.ne.garvalio.chongmu

/**
 * 은행 거래 알림 판정(순수 로직). 은행 거래가 아닌 알림은 여기서 걸러 내고
 * 입금/출금 판정 단계로 넘기지 않는다.
 *
 * 단어 사전([Words])은 인자로 받는다.
 */
object AlertFilter {

    /** 알림 출처 값. */
    const val SRC_SMS = "sms" // 문자
    const val SRC_KAKAO = "kakao"
    const val KAKAO_APP = "com.kakao.talk"

    /** 문자 앱 패키지. */
    val MESSAGE_APPS = setOf(
        "com.samsung.android.messaging",
        "com.google.android.apps.messaging",
        "com.android.mms",
        "com.android.messaging",
        "com.sec.mms",
        KAKAO_APP,
    )

    /** 메신저 앱 패키지. */
    val MESSENGER_APPS = setOf(
        "jp.naver.line.android",   // 라인
        "org.telegram.messenger",  // 텔레그램
        "com.facebook.orca",       // 메시지 (Messenger)
        "com.whatsapp",            // 왓츠앱
        "com.nhn.android.band",    // 네이버 밴드
    )

    private val AMOUNT = Regex("[0-9][0-9,]*\\s*원")

    private val WEB_MARK = Regex("\\[Web발신]")

    private val DATE_AFTER = Regex("^\\s*[0-9]{1,2}/[0-9]{1,2}")

    private val LETTER = Regex("[가-힣A-Za-z]")

    private val OPEN = "([<{【〔「『"

    private val SPACES = Regex("\\s+")

    // ─── 원시검사(외형) ───

    /** 공백 정규화. */
    fun normalize(s: String): String = SPACES.replace(s, " ").trim()

    /** 금액 포함 여부. */
    fun hasAmount(s: String): Boolean = AMOUNT.containsMatchIn(s)

    /** 입출금 단어 중 하나라도 포함 여부(대소문자 구분). */
    fun hasIo(s: String, w: Words): Boolean = w.io.any { it.isNotBlank() && s.contains(it) }

    /** 긴이름 포함 검사(대소문자 무시, 부분일치 허용). */
    fun hasLongWord(s: String, w: Words): Boolean =
        w.long.any { it.isNotBlank() && s.contains(it, ignoreCase = true) }

    /**
     * 짧은이름 판정. 여는 괄호 바로 뒤(공백 허용)에 오거나,
     * 웹 접미사를 뗀 조각이 짧은이름으로 시작하면 은행으로 본다.
     */
    fun hasShortWord(s: String, w: Words): Boolean {
        val pieces = s.split('\n', '\r').map { t -> WEB_MARK.replace(t, "").trim() }
        for (word in w.short) {
            if (word.isBlank()) continue
            // A. 여는 괄호 뒤에 짧은이름이 오고, 그 뒤가 글자가 아닌 경우.
            var i = 0
            while (i < s.length) {
                if (OPEN.indexOf(s[i]) >= 0) {
                    var after = i + 1
                    while (after < s.length && s[after] == ' ') after++
                    if (s.regionMatches(after, word, 0, word.length, ignoreCase = true) &&
                        !letterAt(s, after + word.length)
                    ) return true
                }
                i++
            }
            // B. 조각이 짧은이름으로 시작하는 경우.
            for (t in pieces) {
                if (t.startsWith(word, ignoreCase = true)) {
                    val rest = t.substring(word.length)
                    if (rest.isBlank()) return true
                    // 짧은이름 바로 뒤가 글자면 거절한다.
                    if (!letterAt(rest, 0) && DATE_AFTER.containsMatchIn(rest)) return true
                }
            }
        }
        return false
    }

    /** s의 i번째 글자가 LETTER에 맞는지 검사(범위 밖이면 false). */
    private fun letterAt(s: String, i: Int): Boolean =
        i < s.length && LETTER.matches(s[i].toString())

    /** 긴이름 또는 짧은이름 포함(은행 식별). */
    fun hasBankWord(s: String, w: Words): Boolean = hasLongWord(s, w) || hasShortWord(s, w)

    // ─── 거래 판정 ───

    /** 거래 판정 = 입출금 단어 + 금액 + (긴이름 또는 짧은이름). */
    fun isBankText(s: String, w: Words): Boolean =
        hasIo(s, w) && hasAmount(s) && hasBankWord(s, w)

    /** 제목이 긴이름으로 시작하는지 판정(대소문자 무시). */
    fun titleIsBank(title: String, w: Words): Boolean {
        val t = title.trim().trimStart(*(OPEN + " ").toCharArray())
        if (t.isEmpty()) return false
        for (long in w.long) {
            if (long.isBlank()) continue
            if (t.startsWith(long, ignoreCase = true)) return true
        }
        return false
    }

    /**
     * 문자 본문 판정 → 정제된 본문, 또는 null(무시).
     * 본문에 은행 이름이 없으면 제목이 은행일 때만 "제목\n본문"으로 통과한다.
     */
    fun fromMessage(title: String?, body: String, w: Words): String? {
        val b = body.trim()
        if (b.isEmpty()) return null
        if (!hasIo(b, w) || !hasAmount(b)) return null
        if (hasBankWord(b, w)) return b

        // 제목(보낸이)+본문(실제 거래)
        val t = (title ?: "").trim()
        if (t.isNotEmpty() && titleIsBank(t, w)) return "$t\n$b"
        return null
    }

    /**
     * 카카오 보낸이 자체가 은행인지 판정.
     * 긴이름을 포함하거나, 맨앞(여는 괄호 뒤 포함)이 짧은이름이면 은행으로 본다.
     */
    fun kakaoSenderIsBank(sender: String, w: Words): Boolean {
        val s = sender.trim()
        if (s.isEmpty()) return false
        if (hasLongWord(s, w)) return true
        // 맨앞이 여는 괄호면 그 뒤 공백을 건너뛰고 검사한다.
        var open = false
        var start = 0
        if (s.isNotEmpty() && OPEN.indexOf(s[0]) >= 0) {
            open = true
            start = 1
            while (start < s.length && s[start] == ' ') start++
        }
        for (word in w.short) {
            if (word.isBlank()) continue
            if (!s.regionMatches(start, word, 0, word.length, ignoreCase = true)) continue
            val e = start + word.length
            if (e >= s.length) {
                // 이름 전체가 짧은이름이면 괄호로 시작한 경우만 통과
                if (open) return true
                continue
            }
            val after = s[e]
            if (letterAt(s, e)) continue // 글자로 이어지면 → 다음
            if (open || !after.isWhitespace()) return true
        }
        return false
    }

    /** 카카오 본문 판정 → "보낸이\n본문", 또는 null(무시). */
    fun fromKakao(sender: String?, body: String?, w: Words): String? {
        val sd = (sender ?: "").trim()
        val bd = (body ?: "").trim()
        if (sd.isEmpty() || bd.isEmpty()) return null
        if (!kakaoSenderIsBank(sd, w)) return null
        if (!hasIo(bd, w) || !hasAmount(bd)) return null
        return "$sd\n$bd"
    }

    /**
     * 은행 앱 알림 판정 → "앱이름\n제목\n본문"(빈 칸과 앱이름과 같은 제목은 뺌), 또는 null(무시).
     */
    fun fromBankApp(appLabel: String, title: String?, body: String?, w: Words): String? {
        val t = (title ?: "").trim()
        val bd = (body ?: "").trim()
        return if (hasIo(t + "\n" + bd, w) && hasAmount(t + "\n" + bd)) {
            val label = appLabel.trim()
            val parts = ArrayList<String>(3)
            if (label.isNotEmpty()) parts.add(label)
            if (t.isNotEmpty() && t != label) parts.add(t)
            if (bd.isNotEmpty()) parts.add(bd)
            parts.joinToString("\n")
        } else null
    }

    /** 제목과 본문을 합쳐 거래 판정. */
    fun looksBank(title: String?, body: String?, w: Words): Boolean =
        isBankText((title ?: "") + "\n" + (body ?: ""), w)

}
