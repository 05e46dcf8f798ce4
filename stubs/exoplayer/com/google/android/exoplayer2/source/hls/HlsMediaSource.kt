// Stand-in for ExoPlayer 2's HLS source: the playlist is read as it is, as the stand-in decodes nothing.
package com.google.android.exoplayer2.source.hls

import android.net.Uri
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.upstream.DataSource

class HlsMediaSource {
    class Factory(private val dataSourceFactory: DataSource.Factory) {
        /**
         * ExoPlayer's HLS source fetches the segments; this returns the plain source.
         */
        fun createMediaSource(uri: Uri) = MediaSource(uri, dataSourceFactory)
    }
}
