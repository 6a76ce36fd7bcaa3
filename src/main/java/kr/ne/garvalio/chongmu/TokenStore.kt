/*
 * Keeps the app token that connects this phone to the web service, in the app's private
 * "token" SharedPreferences. The connect page sets it, a disconnect or a 401 clears it.
 */
package kr.ne.garvalio.chongmu

import android.content.Context

/** 앱 토큰 보관소. */
object TokenStore {
    private fun sp(ctx: Context) = ctx.getSharedPreferences("token", Context.MODE_PRIVATE)

    fun get(ctx: Context): String? = sp(ctx).getString("token", null)?.takeIf { it.isNotBlank() }
    fun has(ctx: Context): Boolean = get(ctx) != null
    fun set(ctx: Context, token: String) { sp(ctx).edit().putString("token", token.trim()).apply() }
    fun clear(ctx: Context) { sp(ctx).edit().remove("token").apply() }
}
