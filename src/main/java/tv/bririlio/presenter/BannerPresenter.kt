/*
 * Shows advertising banners, either a video or an image at the bottom, over the main playback, and
 * limits how often each kind appears with next-show timestamps that are kept in MobileTvSettings.
 * loadBannerInfo fetches a banner for currentChannelId and passes it to showBanner. For a video,
 * showBanner asks the host through Events to stop the main player and plays the ad on its own
 * ExoPlayer. For an image, it shows the image and may schedule its hiding. When the ad video ends
 * or fails, the player is detached and the host is asked to restart main playback. Banners appear
 * only once bannerView is set.
 */
package tv.bririlio.presenter

import android.content.Context
import android.util.Log
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import tv.bririlio.MobileTvApplication
import tv.bririlio.MobileTvSettings
import tv.bririlio.http.HttpApi
import tv.bririlio.http.json.BannerJson
import tv.bririlio.video_player.ExoPlayer
import tv.bririlio.video_player.VideoPlayerEventListener
import tv.bririlio.view.BannerView

class BannerPresenter constructor(context: Context) {
    val TAG = "BannerPresenter"

    /**
     * A player used only for ads, separate from the main playback that the host controls through
     * Events.
     */
    private var player = ExoPlayer(context)
    var imageHide: Disposable? = null
    var bannerStatusTimer: Disposable? = null
    var bannerInfo: Disposable? = null
    /**
     * Epoch-millisecond times before which a video or image banner is skipped unless showNow is
     * set; init replaces the -1 defaults with saved values.
     */
    private var nextVideoShowTime: Long = -1
    private var nextImageShowTime: Long = -1
    /**
     * The video banner's idle time in milliseconds, stored by showBanner and read in onVideoDone
     * to compute the next allowed video time.
     */
    private var currentVideoTimeOut: Int = 0
    var currentChannelId: Int = -1
    var lastBannerId: Long = -1

    var bannerView: BannerView? = null
    var eventListener: Events? = null
    var settings = MobileTvSettings()


    init {
        player.setListener(object : VideoPlayerEventListener {
            override fun videoPlayerChangeVideoSize(w: Int, h: Int) {
                bannerView?.videoPlayerChangeVideoSize(w, h)
            }

            override fun showLoader(show: Boolean) {
                if (show)
                    bannerView?.showLoader()
                else
                    bannerView?.hideLoader()
            }

            // No next-show time is saved on error, so a failed ad does not delay the next video
            // banner.
            override fun showPlayerError(msg: String?) {
                player.stop()
                player.setVideoView(null)
                eventListener?.restartMainPlayer()
            }

            // The next video is allowed idle minutes after the ad ends; for example, idle 5 gives
            // now + 300000 ms.
            override fun onVideoDone() {
                nextVideoShowTime = System.currentTimeMillis() + currentVideoTimeOut
                settings.saveVideoBannerTime(nextVideoShowTime)
                player.stop()
                player.setVideoView(null)
                eventListener?.restartMainPlayer()
            }

            override fun sourceLost() {
            }

        })
        // Restores the throttling state so that it survives a new presenter instance.
        lastBannerId = settings.getBannerId()
        nextVideoShowTime = settings.getVideoBannerTime()
        nextImageShowTime = settings.getImageBannerTime()
    }


    fun destroy() {
        player.destroy()

        imageHide?.dispose()

        bannerStatusTimer?.dispose()
        bannerInfo?.dispose()
    }

    /**
     * Hides banners without restarting main playback and without changing the saved next-show
     * times.
     */
    fun hideAllBanners() {
        imageHide?.dispose()
        bannerView?.hideImage()

        player.stop()
        player.setVideoView(null)
    }

    fun showBanner(banner: BannerJson, showNow: Boolean = false) {
        // Nothing is shown while casting, while the banner is disabled, or while no view is
        // attached.
        if(banner.enabled && (bannerView != null) && (!MobileTvApplication.instance.isPlayChromeCast)) {
            Log.e(TAG, "showBanner $banner $bannerView")
            if (banner.type == "video") {
                // Idle is given in minutes; null becomes 0, which allows the next video as soon as
                // this one ends.
                currentVideoTimeOut = banner.param.idle ?: 0
                currentVideoTimeOut *= 60000
                // nextVideoShowTime only advances in onVideoDone, so until the ad ends, another
                // video banner also passes this check.
                if (System.currentTimeMillis() > nextVideoShowTime || showNow) {
                    eventListener?.stopMainPlayer()
                    player.setVideoView(bannerView?.videoView)
                    player.playAd(HttpApi.getServerUrl() + banner.param.url)
                }
            }

            if (banner.type == "image-bottom") {
                if (showNow || System.currentTimeMillis() > nextImageShowTime) {
                    // The timestamp is set before showing the image; a null idle defaults to 20
                    // minutes, which is 20 × 60000 = 1200000 ms.
                    nextImageShowTime = System.currentTimeMillis() + (banner.param.idle ?: 20) * 60000
                    settings.saveImageBannerTime(nextImageShowTime)

                    bannerView?.showImage(HttpApi.getServerUrl() + (banner.param.url ?: ""))
                    // Cancels any earlier hide timer so that it cannot hide this newly shown image
                    // early.
                    imageHide?.dispose()

                    // Without imageduration, the image stays visible until hideAllBanners or a
                    // later hide.
                    if (banner.param.imageduration != null) {
                        imageHide = Observable.timer(banner.param.imageduration
                                ?: 20L, TimeUnit.SECONDS)
                                .subscribeOn(Schedulers.computation())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    bannerView?.hideImage()
                                }, {

                                })
                    }
                }
            }
        }
    }

    /**
     * Always passes showNow as true, so a banner loaded from the server skips the timestamp
     * checks; load errors are ignored.
     */
    fun loadBannerInfo() {
        bannerInfo = HttpApi.getInstance().loadBannerInfo(currentChannelId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ resp ->
                    showBanner(resp.banner, true)
                }, {

                })
    }


    /**
     * Implemented by the host that owns the main player, which is paused while a video ad plays
     * and restarted afterwards.
     */
    interface Events {
        fun stopMainPlayer()
        fun restartMainPlayer()
    }
}
