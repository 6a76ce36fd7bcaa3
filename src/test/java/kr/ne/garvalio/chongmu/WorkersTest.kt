package kr.ne.garvalio.chongmu

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.TokenServer
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    private val server = TokenServer(mapOf("t1" to listOf("클럽"), "t0" to emptyList()))
    private lateinit var ctx: Context

    @Before
    fun setUp() {
        System.setProperty("chongmu.api", server.url)
        ctx = startApp()
    }

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("chongmu.api")
    }

    private fun collectAndSend(token: String) {
        TokenStore.set(ctx, token)
        assertTrue(Collector.accept(ctx, "KB국민은행\n홍길동 입금 50,000원", 1L, "notification", "com.kakao.talk", "kakao"))
        runWork(ctx, "send_alerts")
    }

    @Test
    fun acceptedAlertIsUploadedAndSummarised() {
        collectAndSend("t1")
        assertEquals(0, AlertQueue.size(ctx))
        assertEquals("KB국민은행\n홍길동 입금 50,000원", server.received.single().getString("text"))
        val n = posted(ctx).single()
        assertEquals("확인 대기 1건", n.title)
        assertEquals("최근 입금 50,000원 · 홍길동", n.text)
    }

    @Test
    fun revokedTokenDisconnectsAndKeepsTheQueue() {
        collectAndSend("revoked")
        assertEquals("휴대폰 연결이 끊겼습니다", posted(ctx).single().title)
        assertFalse(TokenStore.has(ctx))
        assertEquals(1, AlertQueue.size(ctx))
    }

    @Test
    fun noDefaultChannelShowsTheServersMessage() {
        collectAndSend("t0")
        val n = posted(ctx).single()
        assertEquals("기본 채널을 다시 골라 주세요", n.title)
        assertEquals("은행 알림을 받을 기본 채널이 없습니다", n.text)
        assertEquals(1, AlertQueue.size(ctx))
    }

    @Test
    fun dailyCheckPostsTheDailySummary() {
        Api.bankAlert("t1", AlertQueue.Item(1, "신한은행 입금 10,000원", 1L, "notification", "sms"))
        TokenStore.set(ctx, "t1")
        Reminder.reschedule(ctx)
        runWork(ctx, "daily_check")
        assertEquals("확인 대기 1건이 있습니다", posted(ctx).single().title)
    }

    @Test
    fun serverErrorGivesItsCodeWithoutJsonAndTheUploadIsRetried() {
        val broken = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        broken.createContext("/") { ex ->
            ex.sendResponseHeaders(502, 0)
            ex.responseBody.use { it.write("<html>bad gateway</html>".toByteArray()) }
        }
        broken.start()
        try {
            System.setProperty("chongmu.api", "http://127.0.0.1:${broken.address.port}")
            val r = Api.status("t1")
            assertEquals(502, r.code)
            assertNull(r.json)
            collectAndSend("t1")
            assertEquals(1, AlertQueue.size(ctx))
            assertEquals(WorkInfo.State.ENQUEUED,
                WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("send_alerts").get().single().state)
        } finally {
            broken.stop(0)
        }
    }
}
