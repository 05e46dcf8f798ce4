/*
 * Wraps a SimpleExoPlayer behind VideoPlayer and turns its end-of-playback, error, video-size and
 * first-frame callbacks into VideoPlayerEventListener calls. Because playWhenReady is set in init,
 * every prepare starts playback at once. playUrl picks progressive or HLS sources by the URL
 * suffix, while playAd always uses progressive. Events are only delivered once a listener is set,
 * and the player is released by destroy.
 */
package tv.bririlio.video_player

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.SurfaceView
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener

class ExoPlayer constructor(val context: Context) : VideoPlayer, Player.EventListener, VideoListener {

    private val player: SimpleExoPlayer
    private var listener: VideoPlayerEventListener? = null
    /**
     * A single factory, with an app-specific user agent, shared by every media source this wrapper
     * creates.
     */
    private val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(context, Util.getUserAgent(context, "bririLio"))

    init {
        player = SimpleExoPlayer.Builder(context).build()
        player.playWhenReady = true
        player.addListener(this)
        player.addVideoListener(this)
    }

    /**
     * For example, a URL ending in ".ts" is played as a progressive stream, and any other URL,
     * such as an .m3u8 playlist, is treated as HLS.
     */
    override fun playUrl(url: String) {
        val mediaSource:MediaSource
        if (url.endsWith(".ts")) {
            mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url))
        } else {
            mediaSource = HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url))
        }
        // Resets both the position and the state, so each call starts the new source from its
        // beginning instead of continuing the previous one.
        player.prepare(mediaSource, true, true)
    }

    /**
     * Ads are always prepared as a single progressive file, whatever their extension.
     */
    fun playAd(url: String?) {
        val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url))
        player.prepare(videoSource, true, true)
    }

    override fun setVideoView(view: SurfaceView?) {
        player.setVideoSurfaceView(view)
    }

    override fun stop() {
        player.stop()
    }

    override fun destroy() {
        player.release()
    }

    override fun setListener(listener: VideoPlayerEventListener?) {
        this.listener = listener
    }

    /**
     * Only the ended state reaches the listener; the buffering, ready and idle states are only
     * logged.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        Log.e("Exo","onPlayerStateChanged " + playbackState)
        if (playbackState == Player.STATE_ENDED) {
            listener?.onVideoDone()
        }
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        listener?.showPlayerError(error.message)
    }

    override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
        // Width is scaled by the pixel aspect ratio; for example, 1280 × 1.5 gives 1920, and toInt
        // truncates any fraction.
        listener?.videoPlayerChangeVideoSize((width * pixelWidthHeightRatio).toInt(), height)
    }

    /**
     * The first rendered frame hides the loader; showing the loader is left to the listener's own
     * code.
     */
    override fun onRenderedFirstFrame() {
        listener?.showLoader(false)
    }

}
