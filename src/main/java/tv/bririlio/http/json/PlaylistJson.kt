/*
 * Shapes of the playlist and banner JSON that HttpApi reads; PlaylistPresenter compares version
 * with the installed version code.
 */
package tv.bririlio.http.json

import tv.bririlio.model.Channel
import tv.bririlio.model.Group

// Made by Gson, so every value has a default.

class PlaylistJson(val version: Int = 0, val groups: List<Group> = listOf(), val channels: List<Channel> = listOf())

/**
 * A missing banner object gives a disabled banner.
 */
class BannerInfoJson(val banner: BannerJson = BannerJson())

// type is "video" or "image-bottom"; idle is in minutes, imageduration in seconds.
class BannerJson(val enabled: Boolean = false, val type: String = "", val param: Param = Param()) {
    class Param(val idle: Int? = null, val url: String? = null, val imageduration: Long? = null)
}
