package kr.ne.garvalio.chongmu

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test
    fun startCreatesBothChannelsWithTheirNames() {
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        assertEquals(ctx.getString(R.string.ch_bank), nm.getNotificationChannel(Notifier.CH_BANK).name)
        assertEquals(ctx.getString(R.string.ch_app), nm.getNotificationChannel(Notifier.CH_APP).name)
    }

    @Test
    fun rIdsMatchTheApk() {
        for (type in R::class.java.declaredClasses) for (f in type.declaredFields) {
            val id = f.getInt(null)
            assertEquals("${type.simpleName}/${f.name}",
                ctx.resources.getResourceTypeName(id) + "/" + ctx.resources.getResourceEntryName(id))
        }
    }
}
