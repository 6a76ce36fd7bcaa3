/*
 * Sends blocking, token-authenticated requests to the server and hands back the HTTP status
 * together with the parsed body. status and bankAlert only choose the path and build an optional
 * JSON body. Both delegate to call, which sets the headers, writes the body, reads the success or
 * error stream, and always disconnects. A connection failure while sending or reading the status
 * code propagates to the caller as an exception. Failures that get an HTTP answer come back as a
 * Resp with that code.
 */
package kr.ne.garvalio.chongmu

import android.os.Build
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * 총무 서버 앱 토큰 API 얇은 래퍼. HttpURLConnection 동기 호출.
 * 인증은 X-App-Token 헤더(앱 토큰). 응답 본문은 JSONObject 로 파싱해 돌려준다.
 */
object Api {
    /**
     * Set separately as the connect timeout and the read timeout, so each phase may wait up to 15
     * seconds.
     */
    private const val TIMEOUT_MS = 15000
    private val UA = "ChongmuApp/${BuildConfig.VERSION_NAME} " +
        "(Android ${Build.VERSION.RELEASE}; ${BuildConfig.FLAVOR})"

    /** 실패·비JSON 응답도 삼키지 않고 code + json(실패 시 null) 을 함께 준다. */
    class Resp(val code: Int, val json: JSONObject?) {
        /**
         * Yields an empty string both when no JSON was parsed and, through optString, when the key
         * is absent.
         */
        fun str(k: String): String = json?.optString(k) ?: ""
    }

    /** GET /api/app/token/status — 토큰 상태 조회. */
    fun status(token: String): Resp = call("GET", "/api/app/token/status", token, null)

    /** POST /api/app/token/bank-alert — 입금 알림 1건 전송. */
    fun bankAlert(token: String, item: AlertQueue.Item): Resp = call("POST", "/api/app/token/bank-alert", token,
        JSONObject().put("text", item.text).put("receivedAt", item.receivedAt).put("kind", item.kind)
            .put("app", item.app).put("clubOnly", item.clubOnly)
            .toString())

    /**
     * The base URL is the JVM setting chongmu.api when set, read at each call; only the path
     * varies between endpoints.
     */
    private fun call(method: String, path: String, token: String, body: String?): Resp {
        val conn = URL((System.getProperty("chongmu.api") ?: "https://api.example") + path).openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = method
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            // Redirects are not followed, so a 3xx answer reaches the caller as its own code with
            // whatever body came with it.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.setRequestProperty("X-App-Token", token)
            conn.setRequestProperty("X-App-Version", BuildConfig.VERSION_NAME)
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", UA)
            if (body != null) {
                val bytes = body.toByteArray(Charsets.UTF_8)
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // 고정 길이 스트리밍 — 버퍼링하지 않고 바로 전송(소형 JSON)
                conn.setFixedLengthStreamingMode(bytes.size)
                // Fixed-length mode needs the exact byte count, which is why the length is taken
                // from the UTF-8 bytes and not from the string.
                conn.outputStream.use { it.write(bytes) }
            }
            // Reading the status sends the request and blocks until the server answers or a
            // timeout throws.
            val code = conn.responseCode
            // Codes of 400 and above are read from errorStream, which may be null; a null stream
            // or a read IOException both give an empty text.
            val text = try {
                (if (code < 400) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() }.orEmpty()
            } catch (_: IOException) { "" }
            // The JSON is null when the text is empty or is not a JSON object, for example an HTML
            // error page, but the status code is still returned.
            Resp(code, try { if (text.isNotEmpty()) JSONObject(text) else null } catch (_: Exception) { null })
        } finally {
            conn.disconnect()
        }
    }
}
