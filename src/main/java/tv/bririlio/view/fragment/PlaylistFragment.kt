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

/**
 * The current group's channels. Each bound row fetches its thumbnail again, so a data set
 * change refreshes the thumbnails.
 */
class PlaylistFragment : PlaylistBaseFragment() {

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
                view.tag = channel.id
                view.setCompoundDrawables(null, null, null, null)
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

    // The rows are bound again and fetch their thumbnails anew.
    override fun adapterNotifyDataSetChanged() {
        thumbLoads.clear()
        adapter.notifyDataSetChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.add(0, MENU_FAVORITES, 0, R.string.menu_favorites)
        menu.add(0, MENU_SERVER, 0, R.string.menu_server)
        menu.add(0, MENU_QUALITY, 0, R.string.menu_quality)
        menu.add(0, MENU_EXIT, 0, R.string.menu_exit)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val activity = requireActivity() as PlaylistActivity
        when (item.itemId) {
            MENU_FAVORITES -> activity.showFavoriteDialog()
            MENU_SERVER -> activity.showVideoConfig()
            MENU_QUALITY -> activity.showVideoQuality()
            MENU_EXIT -> activity.exitApp()
            else -> return false
        }
        return true
    }

    companion object {
        const val MENU_FAVORITES = 1
        const val MENU_SERVER = 2
        const val MENU_QUALITY = 3
        const val MENU_EXIT = 4
    }
}
