/*
 * What the banner side needs from a screen: the surface, the loader and an overlay image.
 */
package tv.bririlio.view

import android.view.SurfaceView

interface BannerView {
    // The surface that the banner player shares with the main player.
    val videoView: SurfaceView

    fun videoPlayerChangeVideoSize(w: Int, h: Int)
    fun showLoader()
    fun hideLoader()
    fun showImage(url: String)
    fun hideImage()
}
