// Stand-in for ExoPlayer 2's VideoListener; the stand-in player never reports a video size.
package com.google.android.exoplayer2.video

interface VideoListener {
    /**
     * Both methods are abstract here, while ExoPlayer's have empty defaults.
     */
    fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float)
    fun onRenderedFirstFrame()
}
