/*
 * Lists every channel with a check box set from isFavorite. On OK it writes the marks back, saves
 * the favorite ids as JSON and tells the listener.
 */
package tv.bririlio.dialog

import android.app.Activity
import android.app.AlertDialog
import com.google.gson.Gson
import tv.bririlio.MobileTvSettings
import tv.bririlio.R
import tv.bririlio.model.ChannelList

// The ids are saved sorted ascending, as the playlist screen searches them with a binary search.
class ManageFavoriteListDialog constructor(private val activity: Activity, private val channelList: ChannelList,
                                           private val listener: ManageFavoriteListListener) {

    fun show() {
        val channels = channelList.getAllChannels()
        // A working copy: ticks change only this array, so Cancel leaves every channel as it was.
        val checked = BooleanArray(channels.size) { channels[it].isFavorite }
        AlertDialog.Builder(activity)
                .setTitle(R.string.favorite_group_name)
                .setMultiChoiceItems(channels.map { "${it.number} ${it.name}" }.toTypedArray(), checked) { _, which, isChecked ->
                    checked[which] = isChecked
                }
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    channels.forEachIndexed { i, channel -> channel.isFavorite = checked[i] }
                    // Example: marks on ids 9, 2 and 5 save [2,5,9].
                    val ids = channels.filter { it.isFavorite }.map { it.id }.sorted()
                    MobileTvSettings().saveFavoriteChannels(Gson().toJson(ids))
                    // Raised after the save, so the listener can read the new list from the
                    // settings at once.
                    listener.favoriteListWasChanged()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }

    interface ManageFavoriteListListener {
        fun favoriteListWasChanged()
    }
}
