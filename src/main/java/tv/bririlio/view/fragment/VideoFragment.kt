/*
 * The video screen owns a VideoPresenter for its lifetime and starts and stops it with the
 * fragment. It implements VideoView, so player and banner events arrive here as loader, size,
 * image and info changes. The surface is resized from the video's reported size and a ratio chosen
 * in the size panel. A banner image is fetched with at most one request pending.
 */
package tv.bririlio.view.fragment

import android.app.Fragment
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import tv.bririlio.R
import tv.bririlio.http.HttpApi
import tv.bririlio.model.Channel
import tv.bririlio.presenter.VideoPresenter
import tv.bririlio.view.VideoView

class VideoFragment : Fragment(), VideoView {

    lateinit var presenter: VideoPresenter
        private set
    override lateinit var videoView: SurfaceView
    private lateinit var loader: View
    private lateinit var bannerImage: ImageView
    private lateinit var infoPanel: TextView
    private lateinit var videoSizePanel: View
    private var imageLoad: Disposable? = null

    // Width to height: the video's own, and the chosen one (0 keeps the video's, -1 fills the screen).
    private var videoRatio = 0f
    private var ratio = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Made with the activity as context, so it exists before onStart needs it.
        presenter = VideoPresenter(activity, this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_video, container, false)!!
        videoView = view.findViewById<SurfaceView>(R.id.video_view)!!
        loader = view.findViewById<View>(R.id.loader)!!
        bannerImage = view.findViewById<ImageView>(R.id.banner_image)!!
        infoPanel = view.findViewById<TextView>(R.id.info_panel)!!
        videoSizePanel = view.findViewById<View>(R.id.video_size_panel)!!
        // Each panel button sets a fixed ratio: 16f / 9 is about 1.78 and 4f / 3 about 1.33.
        mapOf(R.id.video_size_original to 0f, R.id.video_size_16_9 to 16f / 9, R.id.video_size_4_3 to 4f / 3,
                R.id.video_size_fill to -1f).forEach { (id, value) ->
            view.findViewById<View>(id)!!.setOnClickListener {
                ratio = value
                resizeVideo()
            }
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        presenter.start()
    }

    override fun onStop() {
        super.onStop()
        presenter.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
        imageLoad?.dispose()
    }

    // The surface keeps the ratio at the largest size that fits the screen.
    private fun resizeVideo() {
        // Before the view exists there is nothing to size, so the call is ignored.
        val screen = view ?: return
        val ratio = if (ratio == 0f) videoRatio else ratio
        var width = ViewGroup.LayoutParams.MATCH_PARENT
        var height = ViewGroup.LayoutParams.MATCH_PARENT
        // Any ratio not above zero, such as an unknown video size, keeps both sides at
        // MATCH_PARENT.
        if (ratio > 0) {
            // Example: 4:3 on 1920 by 1080 gives width min(1920, 1440) = 1440 and height min(1080,
            // 1440) = 1080, so the surface is 1440 by 1080, centred.
            width = Math.min(screen.width, (screen.height * ratio).toInt())
            height = Math.min(screen.height, (screen.width / ratio).toInt())
        }
        videoView.layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
    }

    override fun videoPlayerChangeVideoSize(w: Int, h: Int) {
        // A height of 0 leaves the ratio unknown (0), so the original setting fills the screen.
        videoRatio = if (h > 0) w.toFloat() / h else 0f
        resizeVideo()
    }

    override fun showLoader() {
        loader.visibility = View.VISIBLE
    }

    override fun hideLoader() {
        loader.visibility = View.GONE
    }

    override fun showImage(url: String) {
        // The earlier request is cancelled, so a slow image cannot replace a newer banner.
        imageLoad?.dispose()
        imageLoad = HttpApi.getInstance().loadImage(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ image ->
                    bannerImage.setImageBitmap(image)
                    bannerImage.visibility = View.VISIBLE
                }, {
                })
    }

    override fun hideImage() {
        // Cancelling here stops a pending image from showing after the banner was hidden.
        imageLoad?.dispose()
        bannerImage.visibility = View.GONE
    }

    override fun showChannelInfo(channel: Channel) {
        infoPanel.text = "${channel.number} ${channel.name}"
        infoPanel.visibility = View.VISIBLE
    }

    override fun showError(text: String) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
    }

    fun isShowInfoPanel() = infoPanel.visibility == View.VISIBLE

    fun hideInfoPanel() {
        infoPanel.visibility = View.GONE
    }

    fun toggleInfoPanel() {
        infoPanel.visibility = if (isShowInfoPanel()) View.GONE else View.VISIBLE
    }

    fun isVideoSizePanelVisible() = videoSizePanel.visibility == View.VISIBLE

    fun toggleVideoSizePanel() {
        if (isVideoSizePanelVisible()) {
            videoSizePanel.visibility = View.GONE
        } else {
            videoSizePanel.visibility = View.VISIBLE
            // Focus goes to the original-size button, so key navigation starts inside the panel.
            videoSizePanel.findViewById<View>(R.id.video_size_original)?.requestFocus()
        }
    }
}
