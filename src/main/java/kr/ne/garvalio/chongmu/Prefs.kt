/*
 * Keeps the app's small settings and state in the private "app" SharedPreferences: chosen
 * notification sources, reminder switch and hour, the word dictionary, the last summary line,
 * one-shot flags, a recent-notification list and a map of seen fingerprints. The recent list and
 * the seen map are stored as JSON strings and rewritten by read-modify-write in @Synchronized
 * methods on this object, so concurrent callers take turns. Every read falls back to a default
 * when the key is missing or its stored value cannot be parsed, and every write uses apply().
 */
package kr.ne.garvalio.chongmu

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/** SharedPreferences("app") 에 두는 작은 설정·상태들. */
object Prefs {
    // 패키지명 형태 검증.
    private val PKG = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+$")

    /**
     * Requires at least two dot-separated segments, the first starting with a letter:
     * "com.kakao.talk" passes, while "sms" fails for lack of a dot, which is why validSource names
     * "sms" and "kakao" separately.
     */
    fun validPkg(p: String): Boolean = p.length <= 200 && p.matches(PKG)
    /** 기본 선택: SMS + 카카오톡. */
    private val DEFAULT_ON = setOf("sms", "kakao")

    private fun sp(ctx: Context) = ctx.getSharedPreferences("app", Context.MODE_PRIVATE)

    // ── 알림 출처 선택 ──
    /** "sms", "kakao" 또는 형태가 올바른 패키지명만 허용. */
    fun validSource(p: String) = p == "sms" || p == "kakao" || validPkg(p)

    /**
     * The default applies only when "chosen" was never written; a saved empty set stays empty. The
     * toSet() copy keeps callers away from the set instance SharedPreferences returned.
     */
    fun chosen(ctx: Context): Set<String> =
        sp(ctx).getStringSet("chosen", DEFAULT_ON)?.toSet() ?: DEFAULT_ON
    fun isOn(ctx: Context, src: String): Boolean = src in chosen(ctx)
    fun clubOnly(ctx: Context): Set<String> =
        sp(ctx).getStringSet("club_only", emptySet())?.toSet() ?: emptySet()
    /**
     * Each collection is filtered on its own, and take(50) runs before toSet(), so duplicates use
     * up the limit: 50 copies of "sms" followed by "kakao" store just {"sms"}.
     */
    fun setSources(ctx: Context, on: Collection<String>, club: Collection<String>) {
        sp(ctx).edit()
            .putStringSet("chosen", on.filter { validSource(it) }.take(50).toSet())
            .putStringSet("club_only", club.filter { validSource(it) }.take(50).toSet())
            .apply()
    }

    // ── 최근 알림함: 출처(pkg)·라벨·시각을 함께 기록 ──
    data class Recent(val pkg: String, val label: String, val at: Long)
    private const val RECENT_MAX = 20

    /**
     * Corrupt JSON yields an empty list; entries with an invalid pkg are skipped, a missing label
     * shows the pkg, and a missing time reads as 0.
     */
    @Synchronized fun recent(ctx: Context): List<Recent> {
        val arr = runCatching { JSONArray(sp(ctx).getString("recent", "[]")) }.getOrDefault(JSONArray())
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let {
                val pkg = it.optString("pkg")
                if (!validPkg(pkg)) null else Recent(pkg, it.optString("label").ifEmpty { pkg }, it.optLong("at"))
            }
        }
    }

    /**
     * 알림 하나를 최근 알림함에 기록(최신순, 최대 20개). 같은 pkg 의 이전 기록은 대체하고,
     * label 은 60자까지만 담는다.
     */
    @Synchronized @Throws(JSONException::class)
    fun recordRecent(ctx: Context, pkg: String, label: String) {
        if (!validPkg(pkg)) return
        // Dropping the old entry for this pkg before inserting at index 0 keeps the list
        // newest-first with each pkg at most once.
        val list = recent(ctx).filter { it.pkg != pkg }.toMutableList()
        list.add(0, Recent(pkg, label.take(60), System.currentTimeMillis()))
        val arr = JSONArray()
        // After the insert the list can hold 21 entries; take keeps the newest 20 and the oldest
        // is lost.
        list.take(RECENT_MAX).forEach { r ->
            arr.put(JSONObject().put("pkg", r.pkg).put("label", r.label).put("at", r.at))
        }
        sp(ctx).edit().putString("recent", arr.toString()).apply()
    }

    // ── 리마인더 (켜짐 여부와 매일 울릴 시각) ──
    fun reminderOn(ctx: Context): Boolean = sp(ctx).getBoolean("rem_on", true)
    /**
     * Clamping on read as well as on write keeps an out-of-range stored value in 0..23.
     */
    fun reminderHour(ctx: Context): Int = sp(ctx).getInt("rem_hour", 20).coerceIn(0, 23)
    fun setReminder(ctx: Context, on: Boolean, hour: Int) {
        sp(ctx).edit().putBoolean("rem_on", on).putInt("rem_hour", hour.coerceIn(0, 23)).apply()
    }

    // ── 단어 사전: 저장된 값이 없거나 손상됐으면 기본값 ──
    fun words(ctx: Context): Words = sp(ctx).getString("words", null)?.let { runCatching { parseWords(JSONObject(it)) }.getOrNull() } ?: Words.DEFAULT
    fun saveWords(ctx: Context, j: JSONObject?) {
        j?.let { parseWords(it) } ?: return   // 비정상 값은 저장하지 않음
        sp(ctx).edit().putString("words", j.toString()).apply()
    }
    // 빈 항목·40자 넘는 항목은 버리고, long 이나 io 가 비면 사전 전체를 거절한다.
    private fun parseWords(j: JSONObject): Words? {
        fun list(k: String): List<String> = j.optJSONArray(k)?.let { arr ->
            (0 until arr.length()).map { arr.optString(it).trim() }.filter { it.isNotEmpty() && it.length <= 40 }
        } ?: emptyList()
        // "short" may end up empty; only "long" and "io" must keep at least one entry.
        val w = Words(list("long"), list("short"), list("io"))
        return if (w.long.isEmpty() || w.io.isEmpty()) null else w
    }

    // ── 마지막 한 줄 요약 ──
    fun lastLine(ctx: Context): String? = sp(ctx).getString("last_line", null)
    fun setLastLine(ctx: Context, s: String?) {
        // Removing the key on null makes lastLine return null again instead of an empty string.
        sp(ctx).edit().run { if (s == null) remove("last_line") else putString("last_line", s) }.apply()
    }

    // ── '한 번만' 보여줄 플래그 ──
    fun once(ctx: Context, key: String): Boolean {
        val s = sp(ctx)
        // The first call for a key returns true and sets the flag; every later call returns false.
        if (s.getBoolean("once_$key", false)) return false
        s.edit().putBoolean("once_$key", true).apply()
        return true
    }
    /**
     * Reads the same "once_" flag as once without setting it, so it reports whether once has
     * already fired for the key.
     */
    fun flag(ctx: Context, key: String): Boolean = sp(ctx).getBoolean("once_$key", false)

    // 중복 억제 기록 보관 기간(48h). 이 기간을 넘긴 항목은 저장 시점에 버린다.
    const val SEEN_KEEP_MS = 48L * 3_600_000L

    /**
     * sha256(normalized) 기준 중복 억제. 이 지문을 이전에 봤고 ttlMs 안이면 false(건너뜀), 아니면
     * 첫 등장으로 기록하고 true. 48h 넘은 항목은 매번 저장 전 정리한다.
     */
    @Synchronized
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun firstTime(ctx: Context, normalized: String, ttlMs: Long, now: Long = System.currentTimeMillis()): Boolean {
        // The map is keyed by the 64-character hex digest of the text, not by the text itself.
        val h = sha256(normalized)
        val cur = runCatching { JSONObject(sp(ctx).getString("seen", "{}")) }.getOrDefault(JSONObject())
        // 48h 넘긴 항목을 여기서 버린다.
        val j = JSONObject()
        // Builds a fresh map that drops entries 48h old or older, including any whose value reads
        // as 0. For example, with now at hour 200 an entry from hour 150 is 50h old and is
        // dropped.
        val keys = cur.keys()
        while (keys.hasNext()) {
            val k = keys.next(); val ts = cur.optLong(k)
            if (now - ts < SEEN_KEEP_MS) j.put(k, ts)
        }
        val last = j.optLong(h, 0)
        // A ttlMs over 48h acts like 48h because older entries are already pruned. With a
        // 10-minute ttl, a repeat after 5 minutes returns false and leaves the stored time
        // unchanged, so the window runs from the first recorded sighting.
        if (last > 0 && now - last < ttlMs) {        // 이 기간 안에 이미 봄 → 건너뜀
            sp(ctx).edit().putString("seen", j.toString()).apply(); return false
        }
        j.put(h, now); sp(ctx).edit().putString("seen", j.toString()).apply(); return true
    }

    // UTF-8 바이트의 SHA-256 을 소문자 16진 문자열로.
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun sha256(s: String): String = MessageDigest.getInstance("SHA-256")
        .digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
