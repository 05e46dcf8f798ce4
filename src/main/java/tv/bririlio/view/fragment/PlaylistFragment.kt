/*
 * Shows the current group as a text list. updateData copies ChannelList's group channels into the
 * adapter's own list and redraws, and every drawn row starts its own thumbnail fetch from the
 * server. Pending fetches sit in one composite that is cleared on each redraw and disposed with
 * the fragment. A tap or menu choice is passed on to the hosting PlaylistActivity.
 */
package tv.bririlio.view.fragment

import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import tv.bririlio.R
import tv.bririlio.http.HttpApi
import tv.bririlio.model.Channel
import tv.bririlio.model.ChannelList
import tv.bririlio.view.activity.PlaylistActivity

// The current group's channels; each bound row fetches its thumbnail anew.
class PlaylistFragment : PlaylistBaseFragment() {

    /**
     * The adapter's backing list. updateData replaces its contents in place, so the adapter always
     * wraps the same object.
     */
    private val channels = ArrayList<Channel>()
    private lateinit var adapter: ArrayAdapter<Channel>
    private val thumbLoads = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        adapter = object : ArrayAdapter<Channel>(requireContext(), android.R.layout.simple_list_item_1, channels) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent) as TextView
                val channel = channels[position]
                view.text = "${channel.number} ${channel.name}"
                // Records which channel the row shows now, for the check when the image arrives.
                view.tag = channel.id
                // Clears any drawable a recycled row may still show from its previous channel.
                view.setCompoundDrawables(null, null, null, null)
                // The image address is the server address joined with the channel's thumb path. A
                // failed fetch leaves the row without an icon.
                thumbLoads.add(HttpApi.getInstance().loadImage(HttpApi.getServerUrl() + channel.thumb)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ thumb ->
                            // The row may show another channel by now.
                            if (view.tag == channel.id) {
                                view.setCompoundDrawablesWithIntrinsicBounds(BitmapDrawable(resources, thumb), null, null, null)
                            }
                        }, {
                        }))
                return view
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(requireContext())
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            (requireActivity() as PlaylistActivity).clickChannelItem(channels[position].id)
        }
        return list
    }

    override fun onDestroy() {
        super.onDestroy()
        thumbLoads.dispose()
    }

    override fun updateData(channelList: ChannelList) {
        channels.clear()
        channels.addAll(channelList.getGroupChannels())
        adapterNotifyDataSetChanged()
    }

    override fun updateChannelThumbs() {
        adapterNotifyDataSetChanged()
    }

    override fun adapterNotifyDataSetChanged() {
        // clear disposes the pending fetches but keeps the composite usable, unlike dispose in
        // onDestroy. The rows redrawn by the notify start fresh fetches.
        thumbLoads.clear()
        adapter.notifyDataSetChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.add(0, 1, 0, R.string.favorite_group_name)
        menu.add(0, 2, 0, R.string.menu_server)
        menu.add(0, 3, 0, R.string.menu_quality)
        menu.add(0, 4, 0, R.string.menu_exit)
    }

    /**
     * The ids match those given in onCreateOptionsMenu. Others return false, so the event goes on
     * to other handlers.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val activity = requireActivity() as PlaylistActivity
        when (item.itemId) {
            1 -> activity.showFavoriteDialog()
            2 -> activity.showVideoConfig()
            3 -> activity.showVideoQuality()
            4 -> activity.exitApp()
            else -> return false
        }
        return true
    }
}
