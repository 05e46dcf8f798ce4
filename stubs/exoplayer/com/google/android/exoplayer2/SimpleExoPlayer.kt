// Stand-in for ExoPlayer 2, which no registry here serves: only what the app calls. It renders
// nothing; it reads the media's bytes and reports the first frame, the end and read errors.
package com.google.android.exoplayer2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import java.io.IOException
import kotlin.concurrent.thread
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.video.VideoListener

interface Player {
    /**
     * Both callbacks are abstract here, while ExoPlayer gives EventListener's methods empty
     * default bodies.
     */
    interface EventListener {
        fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int)
        fun onPlayerError(error: ExoPlaybackException)
    }

    companion object {
        const val STATE_ENDED = 4
    }
}

/**
 * Carries only a message here, with no type or cause as ExoPlayer's exception has.
 */
class ExoPlaybackException(message: String?) : Exception(message)

class SimpleExoPlayer private constructor() {

    class Builder(context: Context) {
        fun build() = SimpleExoPlayer()
    }

    var playWhenReady = false
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = ArrayList<Player.EventListener>()
    private val videoListeners = ArrayList<VideoListener>()
    // Each prepare, stop and release starts a new read; callbacks of an older one are dropped.
    @Volatile private var read = 0

    fun addListener(listener: Player.EventListener) {
        listeners.add(listener)
    }

    fun addVideoListener(listener: VideoListener) {
        videoListeners.add(listener)
    }

    fun prepare(source: MediaSource, resetPosition: Boolean, resetState: Boolean) {
        val id = ++read
        thread(isDaemon = true) {
            try {
                source.dataSourceFactory.open(source.uri).use { input ->
                    val buffer = ByteArray(8192)
                    var first = true
                    while (id == read && input.read(buffer) >= 0) {
                        if (first) post(id) { videoListeners.forEach { it.onRenderedFirstFrame() } }
                        first = false
                    }
                }
                post(id) { listeners.forEach { it.onPlayerStateChanged(playWhenReady, Player.STATE_ENDED) } }
            } catch (e: IOException) {
                post(id) { listeners.forEach { it.onPlayerError(ExoPlaybackException(e.toString())) } }
            }
        }
    }

    private fun post(id: Int, callback: () -> Unit) {
        handler.post { if (id == read) callback() }
    }

    /**
     * Empty here, whereas ExoPlayer renders decoded video onto the given surface view.
     */
    fun setVideoSurfaceView(view: SurfaceView?) {
    }

    fun stop() {
        read++
    }

    fun release() {
        stop()
    }
}
