package cn.bralatix

import android.app.Application

/**
 * The update link and the notification's stop button start their screens without MainActivity,
 * so every object gets its context here.
 */
class BralatixApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Store.init(this)
        State.restore()
        DirectApi.init(this)
        History.init(this)
        AppUpdates.init(this)
        MonitorService.createChannels(this)
    }
}
