/*
 * The contract the playlist screen uses to refresh a channel list fragment from the shared
 * ChannelList.
 */
package tv.bririlio.view.fragment

import androidx.fragment.app.Fragment
import tv.bririlio.model.ChannelList

abstract class PlaylistBaseFragment : Fragment() {
    abstract fun updateData(channelList: ChannelList)
    abstract fun updateChannelThumbs()
    abstract fun adapterNotifyDataSetChanged()
}
