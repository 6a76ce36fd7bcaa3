package kr.ne.garvalio.chongmu

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** The host's part: test WorkManager and the notification permission a user grants. */
fun startApp(): Context {
    val app = RuntimeEnvironment.getApplication()
    WorkManagerTestInitHelper.initializeTestWorkManager(
        app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    return app
}

/** Runs each waiting piece of the unique work `name` once, as a connected phone would. */
fun runWork(ctx: Context, name: String) {
    val driver = WorkManagerTestInitHelper.getTestDriver(ctx)!!
    val ran = HashSet<UUID>()
    while (true) {
        val waiting = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(name).get()
            .filter { it.state == WorkInfo.State.ENQUEUED && ran.add(it.id) }
        if (waiting.isEmpty()) return
        waiting.forEach { driver.setInitialDelayMet(it.id); driver.setAllConstraintsMet(it.id) }
    }
}

/** Posts a notification of app `pkg` to the listener, as the system does. */
fun BankNotificationListener.post(pkg: String, title: String, text: String, group: Boolean = false) {
    val n = Notification.Builder(this, Notifier.CH_APP).setContentTitle(title).setContentText(text).build()
    n.extras.putBoolean("android.isGroupConversation", group)
    onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0, 0, 0, n,
        Process.myUserHandle(), System.currentTimeMillis()))
}

fun posted(ctx: Context): List<Notification> =
    shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications

val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
val Notification.url get() = shadowOf(contentIntent).savedIntent.dataString
