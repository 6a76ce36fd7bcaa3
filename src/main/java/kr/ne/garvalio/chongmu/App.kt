/*
 * Each time the process starts, creates the notification channels and then calls Reminder.ensure.
 */
package kr.ne.garvalio.chongmu

import android.app.Application

/** 프로세스 시작 시 알림 채널 생성 + 리마인더 등록. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Notifier.createChannels(this)
        Reminder.ensure(this)
    }
}
