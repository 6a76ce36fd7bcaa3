/*
 * Resolves display names for apps that post notifications, and builds the list of alert sources
 * the user can toggle. info probes the PackageManager; installed and label build on it. json
 * merges several sources into one insertion-ordered map, where the first source to add a key wins.
 * It then marks each row with its checked state and its club-only state from Prefs.
 */
package kr.ne.garvalio.chongmu

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject

/**
 * 입금 알림을 보낼 수 있는 은행 앱 카탈로그.
 *
 * 자동 전송은 BankNotificationListener 가 은행 앱 상태바 알림을 직접 읽어
 * 거래 문장을 뽑는 방식이다. 권장 목록 중에서는 설치된 은행만 보여준다.
 */
object BankApps {
    // 권장 은행 앱 패키지 → 표시 이름(설치 정보에서 이름을 못 읽을 때의 대체값).
    val KNOWN = linkedMapOf(
        "com.kakaobank.channel" to "카카오뱅크",
        "viva.republica.toss" to "토스",
        "com.kbankwith.smartbank" to "케이뱅크",
        "com.shinhan.sbanking" to "신한 SOL뱅크",
        "com.kbstar.kbbank" to "KB스타뱅킹",
        "com.wooribank.smart.npib" to "우리WON뱅킹",
        "com.kebhana.hanapush" to "하나원큐",
        "nh.smart.banking" to "NH스마트뱅킹",
        "com.nh.cashcardapp" to "NH올원뱅크",
        "com.ibk.android.ionebank" to "IBK기업은행",
        "com.epost.psf.sdsi" to "우체국뱅킹",
    )

    /**
     * From API 33 on, uses the flags-object overload, and the int overload on older versions. Any
     * exception, including a package that is not found, gives null, so null means "not installed
     * or not visible".
     */
    private fun info(ctx: Context, pkg: String): ApplicationInfo? = try {
        if (Build.VERSION.SDK_INT >= 33)
            ctx.packageManager.getApplicationInfo(
                pkg, PackageManager.ApplicationInfoFlags.of(0))
        else
            @Suppress("DEPRECATION") ctx.packageManager.getApplicationInfo(pkg, 0)
    } catch (_: Exception) { null }

    fun installed(ctx: Context, pkg: String): Boolean = info(ctx, pkg) != null

    /** 사람이 읽히는 앱 이름. 우선 설치된 패키지 정보를 조회하고, 아니면
     *  알림 extras 에 실려 온 ApplicationInfo, 아니면 KNOWN 목록, 끝으로 패키지명. */
    fun label(ctx: Context, pkg: String, extras: Bundle? = null): String {
        val pm = ctx.packageManager
        // If reading the label throws, the lookup falls through to the notification extras instead
        // of failing.
        info(ctx, pkg)?.let { try { return pm.getApplicationLabel(it).toString() } catch (_: Exception) {} }
        try {
            @Suppress("DEPRECATION")
            val ai = extras?.getParcelable<ApplicationInfo>("android.appInfo")
            // The package name must match, so an ApplicationInfo that describes some other app
            // never supplies the label.
            if (ai != null && ai.packageName == pkg) return ai.loadLabel(pm).toString()
        } catch (_: Exception) {}
        return KNOWN[pkg] ?: pkg
    }

    /**
     * [{pkg,label,on,clubOnly}] 목록.
     * 출처: 문자 메시지(sms) · 카카오톡 알림톡(kakao) · 설치된 권장 은행 앱
     * (KNOWN) · 이 폰에 은행성 알림을 보낸 적 있는 앱(Prefs.recent — 자기 앱,
     * com.kakao.talk, 문자 앱 제외) · 체크돼 있지만 위 어디에도 없는 저장 항목.
     * on 은 체크 여부(Prefs.chosen), clubOnly 는 항목별 클럽 전용 토글(Prefs.clubOnly).
     */
    fun json(ctx: Context): JSONArray {
        val chosen = Prefs.chosen(ctx)
        val clubSet = Prefs.clubOnly(ctx)
        // Rows come out in insertion order: sms, kakao, installed KNOWN banks in catalog order,
        // recent senders, then leftover checked packages. Later sources only add keys that are not
        // yet present.
        val seen = LinkedHashMap<String, String>()
        seen["sms"] = "문자 메시지"
        seen["kakao"] = "카카오톡 알림톡"
        // 설치된 권장 은행 — 체크 여부와 무관하게 보여 둔다.
        KNOWN.keys.filter { installed(ctx, it) }.forEach { seen[it] = label(ctx, it) }
        // 권장 목록에 없더라도 이 폰에서 실제로 알림을 보낸 적 있는 앱
        Prefs.recent(ctx).forEach { r ->
            if (!seen.containsKey(r.pkg) && r.pkg != ctx.packageName &&
                r.pkg != "com.kakao.talk" && r.pkg !in AlertFilter.MESSAGE_APPS
            ) {
                // 아직 설치돼 있으면 현재 이름, 아니면 기록해 둔 이름
                // The recorded label is used only when the package no longer resolves on this
                // device.
                seen[r.pkg] = if (info(ctx, r.pkg) != null) label(ctx, r.pkg) else r.label
            }
        }
        // 체크돼 있지만 위 목록에 없는 유효한 패키지도 빠뜨리지 않는다
        chosen.forEach { pkg ->
            if (pkg !in seen && pkg != "com.kakao.talk" && Prefs.validPkg(pkg))
                seen[pkg] = label(ctx, pkg)
        }
        val arr = JSONArray()
        for ((pkg, name) in seen) {
            // Example: chosen is {sms, com.kakaobank.channel}, only that bank is installed, and
            // the club set is empty. The output is sms (on), kakao (off) and kakaobank (on), all
            // with clubOnly false.
            arr.put(JSONObject()
                .put("pkg", pkg)
                .put("label", name)
                .put("on", pkg in chosen)
                .put("clubOnly", pkg in clubSet))
        }
        return arr
    }
}
