// Stand-in for ExoPlayer 2's media sources: a source is the URI that the player reads.
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.upstream.DataSource

/**
 * ExoPlayer's MediaSource is an interface that loads media; here it only holds the URI and
 * factory.
 */
open class MediaSource(val uri: Uri, val dataSourceFactory: DataSource.Factory)

class ProgressiveMediaSource {
    class Factory(private val dataSourceFactory: DataSource.Factory) {
        fun createMediaSource(uri: Uri) = MediaSource(uri, dataSourceFactory)
    }
}
