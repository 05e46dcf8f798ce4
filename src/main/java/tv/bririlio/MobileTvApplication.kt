/*
 * Holds app-wide state reached through instance, which onCreate sets before any settings or
 * presenter reads it. The relay socket and thread of paromThread start on its first access.
 */
package tv.bririlio

import android.app.Application
import tv.bririlio.model.ChannelList
import tv.bririlio.video_player.ParomThread

class MobileTvApplication : Application() {

    var channelList: ChannelList? = null

    val paromThread by lazy { ParomThread() }

    var isPlayChromeCast = false

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: MobileTvApplication
    }
}
