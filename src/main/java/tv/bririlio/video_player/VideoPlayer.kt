/*
 * The common interface of the playback engines that StreamPlayer drives, such as its ExoPlayer.
 */
package tv.bririlio.video_player

import android.view.SurfaceView

interface VideoPlayer {
    fun playUrl(url: String)
    fun setVideoView(view: SurfaceView?)
    fun stop()
    fun destroy()
    fun setListener(listener: VideoPlayerEventListener?)
}
