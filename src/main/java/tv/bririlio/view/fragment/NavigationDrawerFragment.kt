/*
 * A platform fragment whose plain list of group names sits in a DrawerLayout. setUp links it to
 * the drawer and its view. A tap closes the drawer and hands the row position to the hosting
 * activity.
 */
package tv.bririlio.view.fragment

import android.app.Fragment
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.drawerlayout.widget.DrawerLayout
import tv.bririlio.model.ChannelList

class NavigationDrawerFragment : Fragment() {

    private lateinit var listView: ListView
    private var drawerLayout: DrawerLayout? = null
    private var drawerView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so that onOptionsItemSelected receives the toolbar's home button.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        listView = ListView(activity)
        listView.setBackgroundColor(Color.DKGRAY)
        // The host activity must implement NavigationDrawerCallbacks, or the cast throws on the
        // first tap.
        listView.setOnItemClickListener { _, _, position, _ ->
            closeDrawer()
            (activity as NavigationDrawerCallbacks).onNavigationDrawerItemSelected(position)
        }
        return listView
    }

    fun setUp(fragmentId: Int, drawerLayout: DrawerLayout) {
        this.drawerView = activity.findViewById(fragmentId)
        this.drawerLayout = drawerLayout
    }

    /**
     * Before setUp, drawerLayout is null, so the safe call skips drawerView!! and this yields
     * false. toggleDrawer and closeDrawer likewise do nothing then.
     */
    fun isDrawerOpen() = drawerLayout?.isDrawerOpen(drawerView!!) == true

    // Without animation: the remote's keys act at once.
    fun toggleDrawer() {
        if (isDrawerOpen()) closeDrawer() else drawerLayout?.openDrawer(drawerView!!, false)
    }

    fun closeDrawer() {
        drawerLayout?.closeDrawer(drawerView!!, false)
    }

    fun updateGroupList(channelList: ChannelList) {
        // Rows follow groups in order, so the position passed on indexes channelList.groups.
        listView.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, channelList.groups.map { it.name })
    }

    // The toolbar's home button.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != android.R.id.home) return false
        toggleDrawer()
        return true
    }

    interface NavigationDrawerCallbacks {
        fun onNavigationDrawerItemSelected(position: Int)
    }
}
