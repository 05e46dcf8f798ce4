/*
 * Wraps one private preferences file under fixed keys. Every getter reads anew, so a value saved
 * anywhere shows on the next read. Objects must be made after the application's onCreate, because
 * construction reads instance.
 */
package tv.bririlio

import android.content.Context

// The application's preferences; times are in ms since the epoch, -1 when never saved.
class MobileTvSettings {

    private val prefs = MobileTvApplication.instance.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * A saved address wins; until one is saved, the address comes from the string resource
     * server_url.
     */
    fun getServerUrl(): String = prefs.getString("server_url", null) ?: MobileTvApplication.instance.getString(R.string.server_url)

    fun saveServerUrl(url: String) = prefs.edit().putString("server_url", url).apply()

    fun getLastGroup() = prefs.getInt("last_group", -1)

    fun saveLastGroup(id: Int) = prefs.edit().putInt("last_group", id).apply()

    /**
     * Tells a list that was never saved apart from one saved empty, since both read back as "[]"
     * from getFavoriteChannels.
     */
    fun isFavoriteChannelsExist() = prefs.contains("favorite_channels")

    fun getFavoriteChannels() = prefs.getString("favorite_channels", "[]")

    fun saveFavoriteChannels(json: String) = prefs.edit().putString("favorite_channels", json).apply()

    fun getVideoQuality() = prefs.getInt("video_quality", 0)

    fun saveVideoQuality(quality: Int) = prefs.edit().putInt("video_quality", quality).apply()

    fun getVideoBannerTime() = prefs.getLong("video_banner_time", -1)

    fun saveVideoBannerTime(time: Long) = prefs.edit().putLong("video_banner_time", time).apply()

    fun getImageBannerTime() = prefs.getLong("image_banner_time", -1)

    fun saveImageBannerTime(time: Long) = prefs.edit().putLong("image_banner_time", time).apply()

    fun getBannerId() = prefs.getLong("banner_id", -1)
}
