package kr.ne.garvalio.chongmu

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * 알림 대기열. filesDir의 JSON 파일 하나에 항목을 배열로 저장한다.
 * 최대 [MAX]건을 두고, 넘치면 가장 오래된 것부터 버린다.
 */
object AlertQueue {

    /** 대기열 항목. */
    data class Item(
        val id: Long,
        val text: String,
        val receivedAt: Long,
        val kind: String,
        val app: String,
        val clubOnly: Boolean = false,
    )

    /** 파일에 담는 최대 항목 수. */
    private const val MAX = 200

    private fun file(ctx: Context) = File(ctx.filesDir, "alert_queue.json")

    /** 저장된 항목을 읽는다. 파일이 없거나 읽을 수 없으면 빈 목록. */
    @Synchronized
    fun all(ctx: Context): List<Item> {
        val f = file(ctx)
        if (!f.exists()) return emptyList()
        val text = try {
            f.readText(Charsets.UTF_8)
        } catch (e: Exception) {
            return emptyList()
        }
        val arr = try {
            JSONArray(text)
        } catch (e: Exception) {
            return emptyList()
        }
        val out = ArrayList<Item>()
        for (i in 0 until arr.length()) {
            // 객체가 아닌 항목은 건너뛴다.
            val o = arr.optJSONObject(i) ?: continue
            out += Item(
                id = o.optLong("id"),
                text = o.optString("text"),
                receivedAt = o.optLong("receivedAt"),
                kind = o.optString("kind"),
                app = o.optString("app"),
                clubOnly = o.optBoolean("clubOnly"),
            )
        }
        return out
    }

    /** 새 항목을 가장 큰 id + 1로 덧붙인다. */
    @Synchronized
    fun add(ctx: Context, text: String, receivedAt: Long, kind: String, app: String, clubOnly: Boolean) {
        val list = all(ctx).toMutableList()
        val last = list.maxOfOrNull { it.id } ?: 0L
        list.add(Item(last + 1L, text, receivedAt, kind, app, clubOnly))
        write(ctx, list.takeLast(MAX))
    }

    /** 주어진 id의 항목을 지운다. */
    @Synchronized
    fun remove(ctx: Context, ids: Collection<Long>) {
        if (ids.isEmpty()) return
        val set = ids.toHashSet()
        val keep = all(ctx).filter { it.id !in set }
        write(ctx, keep)
    }

    @Synchronized fun size(ctx: Context) = all(ctx).size
    @Synchronized fun clear(ctx: Context) { file(ctx).delete() }

    /** 임시 파일에 쓴 뒤 이름을 바꿔 원본을 교체한다. 목록이 비면 파일을 지운다. */
    private fun write(ctx: Context, list: List<Item>) {
        val f = file(ctx)
        if (list.isEmpty()) { f.delete(); return }
        val arr = JSONArray()
        for (item in list) {
            arr.put(JSONObject()
                .put("id", item.id).put("text", item.text).put("receivedAt", item.receivedAt)
                .put("kind", item.kind).put("app", item.app).put("clubOnly", item.clubOnly))
        }
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(arr.toString(), Charsets.UTF_8)
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
    }
}
