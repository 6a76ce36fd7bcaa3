/*
 * Tells the app's own web links from all others: only https on one of the app's web hosts counts.
 */
package kr.ne.garvalio.chongmu

import android.net.Uri

object Urls {
    private val HOSTS = setOf(BuildConfig.HOST, "app.example")

    /** https 이고 앱의 웹 호스트일 때만 true. */
    fun isOurs(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val u = Uri.parse(url)
        return u.scheme == "https" && u.host in HOSTS
    }
}
