package tv.bririlio

import android.app.AlertDialog
import android.database.DataSetObserver
import android.os.Looper
import android.view.KeyEvent
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tv.bririlio.view.activity.PlaylistActivity
import tv.bririlio.view.activity.VideoActivity
import tv.bririlio.view.fragment.NavigationDrawerFragment

// Runs the main looper until the condition holds; the loads run on their own threads.
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (condition()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(10)
    }
}

val stubServer: String = File("stubs/server").toURI().toString()

@RunWith(RobolectricTestRunner::class)
class PlaylistActivityTest {

    private val settings get() = MobileTvSettings()

    @Before
    fun server() = settings.saveServerUrl(stubServer)

    @After
    fun schedulers() = RxJavaPlugins.reset()

    private fun start(): PlaylistActivity {
        val activity = Robolectric.buildActivity(PlaylistActivity::class.java).setup().get()
        waitFor { groups(activity).count > 2 }
        return activity
    }

    private fun drawer(activity: PlaylistActivity) =
            activity.fragmentManager.findFragmentById(R.id.navigation_drawer) as NavigationDrawerFragment

    private fun groups(activity: PlaylistActivity) = drawer(activity).view as ListView

    private fun channels(activity: PlaylistActivity) = activity.supportFragmentManager.findFragmentByTag("playlist_fragment")!!.view as ListView

    private fun ListView.texts() = (0 until adapter.count).map { (adapter.getView(it, null, this) as TextView).text.toString() }

    private fun title(activity: PlaylistActivity) = activity.findViewById<Toolbar>(R.id.toolbar)!!.title.toString()

    private fun currentChannelId() = MobileTvApplication.instance.channelList!!.currentChannelId

    private fun serverWith(playlist: String): String {
        val dir = Files.createTempDirectory("server").toFile()
        File(dir, "playlist.json").writeText(playlist)
        return dir.toURI().toString()
    }

    @Test
    fun startShowsLoaderThenPlaylistOfLastGroup() {
        settings.saveLastGroup(1)
        settings.saveFavoriteChannels("[2]")
        val io = TestScheduler()
        RxJavaPlugins.setIoSchedulerHandler { io }
        val activity = Robolectric.buildActivity(PlaylistActivity::class.java).setup().get()
        val loader = ShadowDialog.getLatestDialog()
        assertTrue(loader.isShowing)
        io.triggerActions()
        waitFor { !loader.isShowing }
        assertEquals("Новости", title(activity))
        assertEquals(listOf("Все каналы", "Избранное", "Новости", "Кино"), groups(activity).texts())
        assertEquals(listOf("1 Первый", "2 Второй"), channels(activity).texts())
        assertEquals(listOf(false, true, false), MobileTvApplication.instance.channelList!!.getAllChannels().map { it.isFavorite })
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun newerVersionOpensUpdateAndFailedLoadLeavesScreenUsable() {
        val server = serverWith("""{"version": 2}""")
        settings.saveServerUrl(server)
        val activity = Robolectric.buildActivity(PlaylistActivity::class.java).setup().get()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(server + "bririlio.apk", shadowOf(activity).nextStartedActivity.dataString)

        settings.saveServerUrl(server + "missing/")
        val failed = Robolectric.buildActivity(PlaylistActivity::class.java).setup().get()
        val loader = ShadowDialog.getLatestDialog()
        waitFor { !loader.isShowing }
        assertEquals(listOf("Все каналы", "Избранное"), groups(failed).texts())
        assertFalse(failed.isFinishing)
    }

    @Test
    fun drawerChoosesGroupAndKeysToggleIt() {
        val activity = start()
        groups(activity).performItemClick(null, 3, 0)
        assertEquals("Кино", activity.supportActionBar!!.title)
        assertEquals(listOf("7 Кино P2P"), channels(activity).texts())
        assertEquals("Кино", title(start()))

        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU))
        waitFor { drawer(activity).isDrawerOpen() }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        waitFor { !drawer(activity).isDrawerOpen() }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun tapAndNumberOpenVideoOnChannel() {
        val activity = start()
        channels(activity).performItemClick(null, 1, 0)
        assertEquals(VideoActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(2, currentChannelId())
        activity.userChoice(7)
        assertEquals(VideoActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(3, currentChannelId())
        activity.userChoice(99)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(3, currentChannelId())
    }

    @Test
    fun favoriteDialogSavesSortedIdsAndGroupShowsThem() {
        val activity = start()
        shadowOf(activity).clickMenuItem(1)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.listView.performItemClick(null, 2, 0)
        dialog.listView.performItemClick(null, 0, 0)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { true }
        assertEquals("[1,3]", settings.getFavoriteChannels())
        groups(activity).performItemClick(null, 1, 0)
        assertEquals(listOf("1 Первый", "7 Кино P2P"), channels(activity).texts())
        assertEquals(listOf("1 Первый", "7 Кино P2P"), channels(start()).texts())
    }

    @Test
    fun serverDialogRefusesEmptyAddressAndQualityDialogSaves() {
        val activity = start()
        shadowOf(activity).clickMenuItem(2)
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(" ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { true }
        assertEquals("Адрес сервера не может быть пустым", ShadowToast.getTextOfLatestToast())
        assertEquals(stubServer, settings.getServerUrl())

        val server = serverWith("""{"groups": [{"id": 5, "name": "Спорт"}]}""")
        shadowOf(activity).clickMenuItem(2)
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(server)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { true }
        assertEquals("Спорт", groups(start()).texts()[2])

        shadowOf(activity).clickMenuItem(3)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        assertEquals(2, settings.getVideoQuality())
    }

    @Test
    fun backTwiceLeavesAndExitMovesTaskBack() {
        val activity = start()
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals("Для выхода из приложения нажмите кнопку \"Назад\" еще раз", ShadowToast.getTextOfLatestToast())
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        val other = start()
        shadowOf(other).clickMenuItem(4)
        assertTrue(shadowOf(other).isTaskMovedToBack)
    }

    @Test
    fun refreshesThumbsEveryMinuteOnlyWhileStarted() {
        val timer = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { timer }
        val controller = Robolectric.buildActivity(PlaylistActivity::class.java).setup()
        waitFor { groups(controller.get()).count > 2 }
        var refreshes = 0
        channels(controller.get()).adapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                refreshes++
            }
        })
        timer.advanceTimeBy(60, TimeUnit.SECONDS)
        waitFor { refreshes == 1 }
        controller.stop()
        timer.advanceTimeBy(120, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, refreshes)
    }
}
