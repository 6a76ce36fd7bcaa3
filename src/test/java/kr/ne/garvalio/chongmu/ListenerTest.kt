package kr.ne.garvalio.chongmu

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListenerTest {
    private lateinit var ctx: Context
    private lateinit var listener: BankNotificationListener

    @Before
    fun setUp() {
        ctx = startApp()
        TokenStore.set(ctx, "t1")
        listener = Robolectric.buildService(BankNotificationListener::class.java).create().get()
    }

    @Test
    fun kakaoOneToOneAlertIsQueuedAndAGroupChatIsNot() {
        listener.post("com.kakao.talk", "KB국민은행", "홍길동 입금 50,000원", group = true)
        assertEquals(0, AlertQueue.size(ctx))
        listener.post("com.kakao.talk", "KB국민은행", "홍길동 입금 50,000원")
        assertEquals("KB국민은행\n홍길동 입금 50,000원", AlertQueue.all(ctx).single().text)
    }

    @Test
    fun smsAlertIsQueued() {
        listener.post("com.google.android.apps.messaging", "15881688", "[Web발신]\n[KB]12/16 09:30\n입금 30,000원")
        val item = AlertQueue.all(ctx).single()
        assertEquals("[Web발신]\n[KB]12/16 09:30\n입금 30,000원", item.text)
        assertEquals("com.google.android.apps.messaging", item.app)
    }

    @Test
    fun uncheckedBankAppIsOnlyRememberedAndThenOffered() {
        listener.post("viva.republica.toss", "토스", "입금 12,000원 박민수")
        assertEquals(0, AlertQueue.size(ctx))
        val sources = BankApps.json(ctx)
        val row = (0 until sources.length()).map { sources.getJSONObject(it) }
            .single { it.getString("pkg") == "viva.republica.toss" }
        assertEquals("토스", row.getString("label"))
        assertFalse(row.getBoolean("on"))
    }
}
