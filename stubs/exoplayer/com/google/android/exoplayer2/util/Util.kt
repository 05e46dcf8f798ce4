// Stand-in for ExoPlayer 2's Util: only the user agent that the app asks for.
package com.google.android.exoplayer2.util

import android.content.Context
import android.os.Build

object Util {
    /**
     * ExoPlayer's user agent also has the app and library versions.
     */
    fun getUserAgent(context: Context, applicationName: String) = "$applicationName (Android ${Build.VERSION.RELEASE})"
}
