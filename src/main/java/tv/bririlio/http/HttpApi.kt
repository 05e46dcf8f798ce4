/*
 * Builds cold observables that fetch the playlist, a channel's banner info or an image over plain
 * URL streams, parsing JSON with Gson.
 */
package tv.bririlio.http

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.gson.Gson
import io.reactivex.Observable
import java.io.IOException
import java.net.URL
import tv.bririlio.MobileTvSettings
import tv.bririlio.http.json.BannerInfoJson
import tv.bririlio.http.json.PlaylistJson

// Each call reads when subscribed, on the thread that the caller picks.
object HttpApi {

    fun getInstance() = this

    /**
     * Read on every call, so a newly saved address applies to the next request. Paths are appended
     * to it with no separator.
     */
    fun getServerUrl() = MobileTvSettings().getServerUrl()

    fun loadPlaylist(): Observable<PlaylistJson> = loadJson("playlist.json", PlaylistJson::class.java)

    fun loadBannerInfo(channelId: Int): Observable<BannerInfoJson> = loadJson("banner/$channelId.json", BannerInfoJson::class.java)

    fun loadImage(url: String): Observable<Bitmap> = Observable.fromCallable {
        // A stream that does not decode to a bitmap ends the observable with an IOException
        // instead of a null item.
        URL(url).openStream().use { BitmapFactory.decodeStream(it) } ?: throw IOException("not an image: $url")
    }

    private fun <T> loadJson(path: String, type: Class<T>): Observable<T> = Observable.fromCallable {
        URL(getServerUrl() + path).openStream().reader().use { Gson().fromJson(it, type) }
    }
}
