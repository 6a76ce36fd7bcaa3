package kr.ne.garvalio.chongmu

import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var ctx: Context

    @Before
    fun setUp() {
        ctx = startApp()
    }

    private fun open(intent: Intent): ShadowWebView {
        val a = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        return shadowOf(a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView)
    }

    private fun page() = open(Intent(ctx, MainActivity::class.java))
        .getJavascriptInterface("ChongmuApp") as MainActivity.Bridge

    private fun reminderState() =
        WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("daily_check").get().single().state

    @Test
    fun notificationTapOpensItsPageAndAForeignUrlTheBasePage() {
        Notifier.disconnected(ctx)
        val tap = shadowOf(posted(ctx).single().contentIntent).savedIntent
        assertEquals("https://app.example/app/connect", open(tap).lastLoadedUrl)
        assertEquals(BuildConfig.BASE_URL, open(MainActivity.intentFor(ctx, "https://evil.example/app/connect")).lastLoadedUrl)
    }

    @Test
    fun setReminderSchedulesTheDailyCheckAndOffCancelsIt() {
        val page = page()
        page.connect("t1")
        page.setReminder(true, 7)
        assertEquals(WorkInfo.State.ENQUEUED, reminderState())
        assertEquals("{\"on\":true,\"hour\":7}", page.reminder())
        page.setReminder(false, 7)
        assertEquals(WorkInfo.State.CANCELLED, reminderState())
    }

    @Test
    fun setSourcesShowsInSourcesAndDropsAnInvalidKey() {
        val page = page()
        page.setSources("[\"sms\",\"com.kakaobank.channel\",\"bad key\"]", "[\"com.kakaobank.channel\"]")
        val rows = JSONArray(page.sources()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .associate { it.getString("pkg") to "${it.getBoolean("on")}/${it.getBoolean("clubOnly")}" }
        assertEquals(mapOf("sms" to "true/false", "kakao" to "false/false", "com.kakaobank.channel" to "true/true"), rows)
    }

    @Test
    fun disconnectEmptiesTheQueueAndCancelsTheReminder() {
        val page = page()
        page.connect("t1")
        Collector.accept(ctx, "KB국민은행\n홍길동 입금 50,000원", 1L, "notification", "com.kakao.talk", "kakao")
        assertEquals(1, AlertQueue.size(ctx))
        page.disconnect()
        assertEquals(0, AlertQueue.size(ctx))
        assertFalse(TokenStore.has(ctx))
        assertEquals(WorkInfo.State.CANCELLED, reminderState())
    }
}
