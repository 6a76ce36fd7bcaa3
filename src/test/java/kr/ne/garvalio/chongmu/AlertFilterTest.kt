package kr.ne.garvalio.chongmu

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AlertFilterTest {
    private val w = Words.DEFAULT

    @Test
    fun fromMessageNeedsAmountInOutWordAndABankInBodyOrTitle() {
        val sms = "[Web발신]\n[KB]12/16 09:30\n입금 30,000원"
        assertEquals(sms, AlertFilter.fromMessage("15881688", sms, w))
        assertNotNull(AlertFilter.fromMessage("15881688", "[Web발신]\n우리 12/16 14:30\n입금 1000 원", w))
        assertEquals("신한은행\n입금 5,000원 홍길동", AlertFilter.fromMessage("신한은행", "입금 5,000원 홍길동", w))
        assertNull(AlertFilter.fromMessage("엄마", "입금 5,000원 홍길동", w))
        assertNull(AlertFilter.fromMessage("15881688", "우리동네 입금 5,000원", w))
        assertNull(AlertFilter.fromMessage("신한은행", "입금 안내", w))
        assertNull(AlertFilter.fromMessage("신한은행", "잔액 5,000원", w))
    }

    @Test
    fun kakaoSenderIsBankByBracketNotBySpaceOrRunOn() {
        assertTrue(AlertFilter.kakaoSenderIsBank("[KB]", w))
        assertTrue(AlertFilter.kakaoSenderIsBank("( KB ) 알림", w))
        assertTrue(AlertFilter.kakaoSenderIsBank("KB-알림", w))
        assertFalse(AlertFilter.kakaoSenderIsBank("KB 알림", w))
        assertFalse(AlertFilter.kakaoSenderIsBank("KBS", w))
        assertFalse(AlertFilter.kakaoSenderIsBank("[KBS]", w))
    }

    @Test
    fun fromBankAppJoinsLabelTitleAndBody() {
        assertEquals("카카오뱅크\n입금 20,000원 이철수",
            AlertFilter.fromBankApp("카카오뱅크", "카카오뱅크", "입금 20,000원 이철수", w))
        assertEquals("토스\n입금\n12,000원", AlertFilter.fromBankApp("토스", "입금", "12,000원", w))
        assertNull(AlertFilter.fromBankApp("토스", "이벤트", "지금 참여하세요", w))
    }

    @Test
    fun acceptTakesTheSameNormalizedTextOnceInTheWindow() {
        assertEquals("KB 입금 5,000원", AlertFilter.normalize("  KB \n 입금\t\t5,000원 "))
        val ctx: Context = startApp()
        TokenStore.set(ctx, "t1")
        fun accept(text: String) = Collector.accept(ctx, text, 1L, "notification", "com.kakao.talk", "kakao")
        assertTrue(accept("KB 입금 5,000원"))
        assertFalse(accept(" KB  입금\n5,000원 "))
        assertFalse(accept("  \n "))
        assertEquals(1, AlertQueue.size(ctx))
    }

    @Test
    fun queueKeepsTheNewest200AndReadsADamagedFileAsEmpty() {
        val ctx: Context = startApp()
        repeat(201) { AlertQueue.add(ctx, "t$it", it.toLong(), "notification", "sms", false) }
        val all = AlertQueue.all(ctx)
        assertEquals(200, all.size)
        assertEquals("t1", all.first().text)
        AlertQueue.remove(ctx, listOf(all.first().id))
        assertEquals(199, AlertQueue.size(ctx))
        File(ctx.filesDir, "alert_queue.json").writeText("{broken")
        assertEquals(0, AlertQueue.size(ctx))
    }
}
