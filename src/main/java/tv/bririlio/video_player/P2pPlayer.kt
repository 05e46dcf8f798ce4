/*
 * Plays streams through the application-wide ParomThread. playUrl hands the URL to the thread, and
 * the thread calls back onPlayUrl with the URL that the internal ExoPlayer actually plays, or
 * reports source loss. ExoPlayer events are relayed unchanged to this class's listener, except
 * sourceLost, which comes only from the thread. stop and pause both halt local playback and differ
 * only in what they ask the thread to do.
 */
package tv.bririlio.video_player

import android.content.Context
import android.util.Log
import android.view.SurfaceView
import tv.bririlio.MobileTvApplication

class P2pPlayer constructor(val context: Context) {
    private val player: ExoPlayer
    private val parom:ParomThread
    private var listener: VideoPlayerEventListener? = null

    init {
        player = ExoPlayer(context)
        // The thread is shared through the application instance, so this player registers its
        // events there instead of owning the thread.
        parom = MobileTvApplication.instance.paromThread

        parom.setEvents(object : ParomThread.Events {
            override fun onPlayUrl(url: String) {
                player.playUrl(url)
            }

            override fun onSourceLost() {
                listener?.sourceLost()
            }
        })

        player.setListener(object : VideoPlayerEventListener {
            override fun videoPlayerChangeVideoSize(w: Int, h: Int) {
                listener?.videoPlayerChangeVideoSize(w, h)
            }

            override fun showLoader(show: Boolean) {
                listener?.showLoader(show)
            }

            override fun showPlayerError(msg: String?) {
                listener?.showPlayerError(msg)
            }

            override fun onVideoDone() {
                listener?.onVideoDone()
            }

            // Ignored, because source loss is reported by the thread's onSourceLost instead.
            override fun sourceLost() {

            }

        })

    }

    fun playUrl(url: String) {
        Log.e("p2p","P2pPlayer " + url)
        // Does not start the local player; playback begins only when the thread calls onPlayUrl.
        parom.playUrl(url)
    }

    fun setVideoView(surfaceView: SurfaceView) {
        player.setVideoView(surfaceView)
    }

    fun setListener(listener: VideoPlayerEventListener?) {
        this.listener = listener
    }

    fun stop() {
        player.stop()
        parom.stop()
        Log.e("p2p","stop")
    }

    /**
     * Local playback is stopped, not paused, so playing again requires the thread to call
     * onPlayUrl once more.
     */
    fun pause() {
        player.stop()
        parom.pause()
        Log.e("p2p","pause")
    }

    /**
     * Clears the thread's callbacks first, so that it no longer calls into the player after it is
     * released.
     */
    fun destroy() {
        parom.setEvents(null)
        player.destroy()
        Log.e("p2p","destroy")
    }
}
