/*
 * Events that the players raise; VideoPresenter implements them and passes them on to the video
 * screen.
 */
package tv.bririlio.video_player

interface VideoPlayerEventListener {
    fun videoPlayerChangeVideoSize(w: Int, h: Int)
    fun showLoader(show: Boolean)
    fun showPlayerError(msg: String?)
    fun onVideoDone()
    fun sourceLost()
}
