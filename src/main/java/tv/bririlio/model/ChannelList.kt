/*
 * Merges the server playlist with two fixed groups and tracks the chosen group and channel by id.
 * A reload therefore keeps the selection as long as the ids remain.
 */
package tv.bririlio.model

import tv.bririlio.http.json.PlaylistJson

// The playlist with two own groups first: -1 holds all channels, -2 the favorite ones.
class ChannelList(defaultGroupName: String, favoriteGroupName: String) {

    val groups = arrayListOf(Group(-1, defaultGroupName), Group(-2, favoriteGroupName))
    private val channels = ArrayList<Channel>()
    var currentGroupId = -1
    var currentChannelId = -1

    fun setPlaylist(playlist: PlaylistJson) {
        // Only entries past the two own groups are replaced, so positions 0 and 1 stay -1 and -2.
        groups.subList(2, groups.size).clear()
        groups.addAll(playlist.groups)
        channels.clear()
        channels.addAll(playlist.channels)
    }

    /**
     * The live backing list, so callers see later setPlaylist changes.
     */
    fun getAllChannels(): List<Channel> = channels

    fun getGroupChannels(): List<Channel> = when (currentGroupId) {
        -1 -> channels
        -2 -> channels.filter { it.isFavorite }
        else -> channels.filter { it.groupId == currentGroupId }
    }

    fun getGroupPositionById(id: Int) = groups.indexOfFirst { it.id == id }

    fun getChannelByNumber(number: Int) = channels.firstOrNull { it.number == number }

    fun getCurrentChannel() = channels.firstOrNull { it.id == currentChannelId }

    // Steps through the current group's channels, wrapping at either end.
    fun moveChannel(step: Int) {
        val list = getGroupChannels()
        if (list.isEmpty()) return
        val position = list.indexOfFirst { it.id == currentChannelId }
        // Example: with five channels, step 1 from the last gives index 0, and step -1 from the
        // first gives floorMod(-1, 5) = 4.
        currentChannelId = list[Math.floorMod(position + step, list.size)].id
    }
}
