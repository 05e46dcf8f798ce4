/*
 * Playlist entries; an empty p2pUrl sends a stream to ExoPlayer rather than the P2P player.
 */
package tv.bririlio.model

// Every value has a default so that Gson can make these from the playlist.

class Stream(val url: String = "", val p2pUrl: String = "")

class Group(val id: Int = 0, val name: String = "")

class Channel(val id: Int = 0, val number: Int = 0, val name: String = "", val groupId: Int = 0,
              val thumb: String = "", val streams: List<Stream> = listOf()) {
    /**
     * Marked by the favorites dialog and read by group -2.
     */
    var isFavorite = false
}
