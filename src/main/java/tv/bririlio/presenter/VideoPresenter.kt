/*
 * Connects the video screen to the shared ChannelList, StreamPlayer and BannerPresenter. It plays
 * the current channel's stream at the saved quality, forwards player events to the view, and lets
 * the banner side stop and restart the main player.
 */
package tv.bririlio.presenter

import android.content.Context
import tv.bririlio.MobileTvApplication
import tv.bririlio.MobileTvSettings
import tv.bririlio.R
import tv.bririlio.video_player.StreamPlayer
import tv.bririlio.video_player.VideoPlayerEventListener
import tv.bririlio.view.VideoView

class VideoPresenter constructor(private val context: Context, private val view: VideoView) : VideoPlayerEventListener, BannerPresenter.Events {

    private val player = StreamPlayer(context)
    private val bannerPresenter = BannerPresenter(context)
    /**
     * Read once at construction, so the application's channelList must be set before the video
     * screen is made; a null throws here.
     */
    private val channelList = MobileTvApplication.instance.channelList!!
    private val settings = MobileTvSettings()

    /**
     * The surface and listener are attached before toChannel starts playback, so the first loader
     * and size events reach the view.
     */
    fun start() {
        player.setVideoView(view.videoView)
        player.onStart(this)
        bannerPresenter.bannerView = view
        bannerPresenter.eventListener = this
        toChannel()
    }

    fun stop() {
        player.onStop()
        bannerPresenter.hideAllBanners()
    }

    fun destroy() {
        player.destroy()
        bannerPresenter.destroy()
    }

    fun toChannel() {
        // With no channel matching currentChannelId, nothing changes on screen.
        val channel = channelList.getCurrentChannel() ?: return
        view.showChannelInfo(channel)
        playCurrentStream()
        bannerPresenter.currentChannelId = channel.id
        bannerPresenter.loadBannerInfo()
    }

    fun playChannelUp() {
        channelList.moveChannel(1)
        toChannel()
    }

    fun playChannelDown() {
        channelList.moveChannel(-1)
        toChannel()
    }

    // The chosen quality is an index into the channel's streams; fewer streams give the last.
    private fun playCurrentStream() {
        val streams = channelList.getCurrentChannel()?.streams ?: return
        if (streams.isEmpty()) return
        // Example: quality 2 with two streams plays index 1; with one stream, it plays index 0.
        player.playUrl(streams[Math.min(settings.getVideoQuality(), streams.size - 1)])
    }

    override fun videoPlayerChangeVideoSize(w: Int, h: Int) {
        view.videoPlayerChangeVideoSize(w, h)
    }

    override fun showLoader(show: Boolean) {
        if (show) view.showLoader() else view.hideLoader()
    }

    override fun showPlayerError(msg: String?) {
        view.showError(msg ?: "")
    }

    override fun onVideoDone() {
    }

    override fun sourceLost() {
        view.showError(context.getString(R.string.video_source_lost))
    }

    /**
     * These two come from BannerPresenter.Events. A restart re-reads the current channel and
     * quality rather than resuming.
     */
    override fun stopMainPlayer() {
        player.stopPlay()
    }

    override fun restartMainPlayer() {
        playCurrentStream()
    }
}
