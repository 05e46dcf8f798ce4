/*
 * Launches the playlist screen against whatever server the settings hold, waits for its groups,
 * then prints the action bar title, the group rows and the channel rows.
 */
package tv.bririlio

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tv.bririlio.view.activity.PlaylistActivity

// The app's start in Robolectric (README): the launcher over the server that the settings name.
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(PlaylistActivity::class.java).setup().get()
        waitFor { activity.groups().count > 2 }
        println("${activity.supportActionBar!!.title}\n${activity.groups().texts()}\n${activity.channels().texts()}")
    }
}
