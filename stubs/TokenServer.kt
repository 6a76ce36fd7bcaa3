/*
 * STAND-IN for the app's server, which can't be had here: a small working replacement of its
 * token API (GET /api/app/token/status, POST /api/app/token/bank-alert), written from the app's
 * Api and its callers, listening on 127.0.0.1 for runs and tests. It is started with its tokens,
 * each with its channels (the first is the default; a club-only alert goes to the second when
 * there is one), and optionally a words file (the dictionary that status hands out). It reads
 * each alert's amount, type and name from its text, keeps what it received, and counts what it
 * holds per channel.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kr.ne.garvalio.chongmu.BuildConfig
import kr.ne.garvalio.chongmu.Words
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress

class TokenServer(private val tokens: Map<String, List<String>>, wordsFile: File? = null) : AutoCloseable {
    /** What was received, in order: text, channel, type, amount, name. */
    val received = mutableListOf<JSONObject>()
    private val words: JSONObject? = wordsFile?.let { JSONObject(it.readText()) }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/app/token/") { ex -> ex.use { handle(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val channels = tokens[ex.requestHeaders.getFirst("X-App-Token")]
            ?: return reply(ex, 401, JSONObject().put("message", "unknown token"))
        when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "GET /api/app/token/status" ->
                reply(ex, 200, JSONObject().put("pending", pending(channels)).putOpt("words", words))
            "POST /api/app/token/bank-alert" -> {
                val a = runCatching { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }
                    .getOrDefault(JSONObject())
                val text = a.optString("text").trim()
                if (text.isEmpty()) return reply(ex, 400, JSONObject().put("message", "no text"))
                val channel = (if (a.optBoolean("clubOnly")) channels.getOrNull(1) else null)
                    ?: channels.firstOrNull()
                    ?: return reply(ex, 409, JSONObject().put("message", "은행 알림을 받을 기본 채널이 없습니다"))
                val item = parse(text)
                synchronized(received) {
                    received += JSONObject(item.toString()).put("text", text).put("channel", channel)
                }
                reply(ex, 200, JSONObject().put("item", item).put("pending", pending(channels)))
            }
            else -> reply(ex, 404, JSONObject().put("message", "not found"))
        }
    }

    private fun reply(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** total, the channels that hold alerts with their counts, and the inbox page. */
    private fun pending(channels: List<String>): JSONObject = synchronized(received) {
        val counts = channels.distinct().map { c -> c to received.count { it.getString("channel") == c } }
            .filter { it.second > 0 }
        JSONObject().put("total", counts.sumOf { it.second })
            .put("channels", JSONArray(counts.map { JSONObject().put("siteName", it.first).put("count", it.second) }))
            .put("url", BuildConfig.BASE_URL + "/channel-admin/account-transactions?inbox=1")
    }

    /** type 1 deposit, 2 withdrawal, 0 other; the first amount in won; the first word that reads as a name. */
    private fun parse(text: String): JSONObject {
        val type = when {
            DEPOSIT.any { text.contains(it) } -> 1
            WITHDRAWAL.any { text.contains(it) } -> 2
            else -> 0
        }
        val amount = AMOUNT.find(text)?.groupValues?.get(1)?.replace(",", "")?.toLongOrNull() ?: 0L
        val w = Words.DEFAULT
        val name = text.split(Regex("\\s+")).firstOrNull { t ->
            t.matches(NAME) && (w.long + w.io + DEPOSIT + WITHDRAWAL).none { t.contains(it, ignoreCase = true) } &&
                w.short.none { t.equals(it, ignoreCase = true) }
        }.orEmpty().replace(HONORIFIC, "")
        return JSONObject().put("type", type).put("amount", amount).put("name", name)
    }

    private companion object {
        val DEPOSIT = listOf("입금", "받았", "받으")
        val WITHDRAWAL = listOf("출금", "보냈", "송금", "이체", "결제")
        val AMOUNT = Regex("([0-9][0-9,]*)\\s*원")
        val NAME = Regex("[가-힣A-Za-z]{2,20}")
        val HONORIFIC = Regex("님(이|께|의)?$")
    }
}
