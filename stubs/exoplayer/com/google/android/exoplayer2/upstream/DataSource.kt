// Stand-in for ExoPlayer 2's data sources: a factory opens a URI with java.net.URL.
package com.google.android.exoplayer2.upstream

import android.content.Context
import android.net.Uri
import java.io.InputStream
import java.net.URL

interface DataSource {
    interface Factory {
        fun open(uri: Uri): InputStream
    }
}

class DefaultDataSourceFactory(context: Context, private val userAgent: String) : DataSource.Factory {
    /**
     * ExoPlayer's factory creates a DataSource; this one opens the stream itself.
     */
    override fun open(uri: Uri): InputStream {
        val connection = URL(uri.toString()).openConnection()
        connection.setRequestProperty("User-Agent", userAgent)
        return connection.getInputStream()
    }
}
