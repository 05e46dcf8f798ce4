/*
 * Robolectric tests drive the playlist and video screens against the stubs/server folder, read
 * through a file: URI that the settings point at before every test. Loading happens on other
 * threads, so tests poll with waitFor, which idles the main looper in 10 ms steps until a
 * condition holds or five seconds pass. Where timing matters, a TestScheduler replaces the RxJava
 * io or computation scheduler so the test fires its work by hand, and the After hook removes those
 * handlers again. The list extensions read rows by building each adapter view and taking its text,
 * so every row must be a TextView.
 */
package tv.bririlio

import android.app.AlertDialog
import android.database.DataSetObserver
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.*
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import tv.bririlio.http.json.*
import tv.bririlio.model.*
import tv.bririlio.presenter.BannerPresenter
import tv.bririlio.view.activity.*
import tv.bririlio.view.fragment.*

// Runs the main looper until the condition holds; the loads run on their own threads.
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (true) {
        // idleFor runs the tasks that are due on the main looper, including results that load
        // threads have posted to it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (condition()) return
        // The deadline is checked only after the condition fails, so a condition that is met on
        // the last pass still returns.
        assertTrue("timed out", System.currentTimeMillis() < end)
        // Real time lets the load threads progress; idling the shadow looper alone does not run
        // them.
        Thread.sleep(10)
    }
}

/**
 * getView gets no convertView, so each row is built fresh; a row that is not a TextView throws
 * ClassCastException.
 */
fun ListView.texts() = (0 until count).map { (adapter.getView(it, null, this) as TextView).text.toString() }

fun PlaylistActivity.drawer() = fragmentManager.findFragmentById(R.id.navigation_drawer) as NavigationDrawerFragment

fun PlaylistActivity.groups() = drawer().view as ListView

/**
 * The channel list is the first fragment of the support fragment manager, while the drawer is
 * looked up in the platform fragmentManager.
 */
fun PlaylistActivity.channels() = supportFragmentManager.fragments[0].view as ListView

/**
 * Resolved against the working directory; toURI ends an existing directory's URI with a slash,
 * which the tests rely on when they append file names such as "bririlio.apk".
 */
val stubServer: String = File("stubs/server").toURI().toString()

// The screens read the stub server's folder through the server setting.
@RunWith(RobolectricTestRunner::class)
abstract class ScreenTest {

    val settings = MobileTvSettings()

    // Each test starts on the stubs folder; tests that need another server overwrite it
    // afterwards.
    @Before
    fun server() = settings.saveServerUrl(stubServer)

    // Removes the scheduler handlers that a test installed, so a TestScheduler never carries into
    // the next test.
    @After
    fun schedulers() = RxJavaPlugins.reset()
}

class PlaylistActivityTest : ScreenTest() {

    /**
     * setup() takes the activity through create, start and resume and makes it visible before
     * returning it.
     */
    private fun launch() = Robolectric.buildActivity(PlaylistActivity::class.java).setup().get()

    /**
     * More than two rows means the two fixed entries plus at least one group from the playlist, so
     * loading has finished.
     */
    private fun start() = launch().also { waitFor { it.groups().count > 2 } }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    private fun clickOk() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A condition that is always true just idles the looper once, so the work that the click
        // posted runs.
        waitFor { true }
    }

    /**
     * A new temporary folder that holds only playlist.json serves as a server with that playlist.
     */
    private fun serverWith(playlist: String) = Files.createTempDirectory("server").toFile().also {
        File(it, "playlist.json").writeText(playlist)
    }.toURI().toString()

    @Test
    fun startShowsLoaderThenPlaylistOfLastGroup() {
        settings.saveLastGroup(1)
        settings.saveFavoriteChannels("[2]")
        // With io held by the TestScheduler, the load cannot finish, so the loader stays visible
        // until triggerActions releases it.
        val io = TestScheduler()
        RxJavaPlugins.setIoSchedulerHandler { io }
        val activity = launch()
        val loader = ShadowDialog.getLatestDialog()
        assertTrue(loader.isShowing)
        io.triggerActions()
        waitFor { !loader.isShowing }
        assertEquals("Новости", activity.supportActionBar!!.title)
        assertEquals(listOf("Все каналы", "Избранное", "Новости", "Кино"), activity.groups().texts())
        assertEquals(listOf("1 Первый", "2 Второй"), activity.channels().texts())
        // With "[2]" saved, only the second of the three channels reports isFavorite.
        assertEquals(listOf(false, true, false), MobileTvApplication.instance.channelList!!.getAllChannels().map { it.isFavorite })
        // No activity starts here, unlike the next test, where a playlist with version 2 opens the
        // update.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun newerVersionOpensUpdateAndFailedLoadHidesLoader() {
        val server = serverWith("""{"version": 2}""")
        settings.saveServerUrl(server)
        val activity = launch()
        // peek leaves the intent queued, so nextStartedActivity can still take it below.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        // The update is the apk at the server's root: the folder URI plus "bririlio.apk".
        assertEquals(server + "bririlio.apk", shadowOf(activity).nextStartedActivity.dataString)

        // A subfolder that does not exist makes the playlist read fail, and the loader must close
        // even so.
        settings.saveServerUrl(server + "missing/")
        launch()
        val loader = ShadowDialog.getLatestDialog()
        waitFor { !loader.isShowing }
    }

    @Test
    fun drawerChoosesGroupAndKeysToggleIt() {
        val activity = start()
        // Position 3 is the fourth row, "Кино": the two fixed rows come first, then the playlist's
        // groups.
        activity.groups().performItemClick(null, 3, 0)
        assertEquals("Кино", activity.supportActionBar!!.title)
        assertEquals(listOf("7 Кино P2P"), activity.channels().texts())
        // A fresh launch opens on the chosen group, so the choice was saved.
        assertEquals("Кино", start().supportActionBar!!.title)

        // MENU on key up opens the drawer; BACK then closes it and does not finish the activity.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU))
        assertTrue(activity.drawer().isDrawerOpen())
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(activity.drawer().isDrawerOpen() || activity.isFinishing)
    }

    @Test
    fun tapAndNumberOpenVideoOnChannel() {
        val activity = start()
        val list = MobileTvApplication.instance.channelList!!
        // Position 1 is the second row, so currentChannelId becomes 2.
        activity.channels().performItemClick(null, 1, 0)
        assertEquals(".view.activity.VideoActivity", shadowOf(activity).nextStartedActivity.component!!.shortClassName)
        assertEquals(2, list.currentChannelId)
        // userChoice takes the number shown in the row (7 for "7 Кино P2P"), and currentChannelId
        // becomes 3, so the two are different values.
        activity.userChoice(7)
        assertEquals(3, list.currentChannelId)
        assertNotNull(shadowOf(activity).nextStartedActivity)
        // The earlier nextStartedActivity call took the previous intent, so null here means that
        // number 99 started nothing.
        activity.userChoice(99)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun favoriteDialogSavesSortedIdsAndGroupShowsThem() {
        val activity = start()
        // Menu item 1 opens the favourites dialog; rows 2 and 0 are checked in that order, yet the
        // ids are saved in ascending order as "[1,3]".
        shadowOf(activity).clickMenuItem(1)
        dialog().listView.performItemClick(null, 2, 0)
        dialog().listView.performItemClick(null, 0, 0)
        clickOk()
        assertEquals("[1,3]", settings.getFavoriteChannels())
        // Drawer row 1 is the favourites group, which now lists the rows of the two saved ids.
        activity.groups().performItemClick(null, 1, 0)
        assertEquals(listOf("1 Первый", "7 Кино P2P"), activity.channels().texts())
    }

    @Test
    fun serverDialogRefusesEmptyAddressAndQualityDialogSaves() {
        val activity = start()
        // Each call opens the server dialog (menu item 2), types into its EditText and confirms.
        fun enter(address: String) {
            shadowOf(activity).clickMenuItem(2)
            (shadowOf(dialog()).view as EditText).setText(address)
            clickOk()
        }
        // A single space counts as empty: a toast refuses it and the setting keeps the stubs
        // folder.
        enter(" ")
        assertEquals("Адрес сервера не может быть пустым", ShadowToast.getTextOfLatestToast())
        assertEquals(stubServer, settings.getServerUrl())
        enter(serverWith("""{"groups": [{"id": 5, "name": "Спорт"}]}"""))
        // A new launch reads the new server, whose one group comes right after the two fixed rows,
        // at index 2.
        assertEquals("Спорт", start().groups().texts()[2])

        // Menu item 3 is the quality dialog; clicking its item 2 saves quality 2.
        shadowOf(activity).clickMenuItem(3)
        shadowOf(dialog()).clickOnItem(2)
        assertEquals(2, settings.getVideoQuality())
    }

    @Test
    fun backTwiceLeavesAndExitMovesTaskBack() {
        val activity = start()
        // The first back press leaves the activity running; only the second finishes it.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        // Menu item 4 leaves by moving the task to the back.
        shadowOf(activity).clickMenuItem(4)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun refreshesThumbsEveryMinuteOnlyWhileStarted() {
        val timer = TestScheduler()
        // Installed before launch so the refresh timer is scheduled on the TestScheduler.
        RxJavaPlugins.setComputationSchedulerHandler { timer }
        val controller = Robolectric.buildActivity(PlaylistActivity::class.java).setup()
        waitFor { controller.get().groups().count > 2 }
        var refreshes = 0
        // Each onChanged counts one refresh of the channel adapter.
        controller.get().channels().adapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                refreshes++
            }
        })
        timer.advanceTimeBy(60, TimeUnit.SECONDS)
        waitFor { refreshes == 1 }
        controller.stop()
        // After stop, a further minute adds no refresh, and the count is still 1 once the looper
        // has been idled.
        timer.advanceTimeBy(60, TimeUnit.SECONDS)
        waitFor { refreshes == 1 }
    }
}

class VideoActivityTest : ScreenTest() {

    /**
     * The list is built in code, so the video tests do not depend on the stub playlist; the two
     * names match the drawer's fixed rows.
     */
    private val list = ChannelList("Все каналы", "Избранное")
    /**
     * Set as the computation scheduler so the tests move its timers by hand, such as the image
     * banner's display time.
     */
    private val timer = TestScheduler()

    // Channels 1 and 2 have a video and an image banner on the stub server; 6 and 7 are P2P.
    @Before
    fun channels() {
        RxJavaPlugins.setComputationSchedulerHandler { timer }
        val media = stubServer + "media/"
        fun channel(id: Int, vararg streams: Stream) = Channel(id, id, "Канал $id", 1, "", streams.toList())
        // Channel 5 lists a missing stream before a working one, and channels 6 and 7 leave the
        // first Stream field empty and put their URL second.
        list.setPlaylist(PlaylistJson(channels = listOf(channel(1, Stream(media + "1.ts")), channel(2, Stream(media + "1.m3u8")),
                channel(5, Stream(media + "missing.ts"), Stream(media + "1.ts")),
                channel(6, Stream("", media + "3.ts")), channel(7, Stream("", media + "missing.ts")))))
        // The activity takes the list from the application, so it must be set before any
        // VideoActivity is built.
        MobileTvApplication.instance.channelList = list
    }

    private fun start(channelId: Int): VideoActivity {
        // Set before the build, because the activity plays the current channel as it starts.
        list.currentChannelId = channelId
        return Robolectric.buildActivity(VideoActivity::class.java).setup().get()
    }

    private val VideoActivity.fragment get() = fragmentManager.findFragmentByTag("fragment") as VideoFragment

    private fun VideoActivity.view(id: Int) = fragment.view!!.findViewById<View>(id)!!

    /**
     * Both down and up are sent, like a real key press.
     */
    private fun VideoActivity.key(code: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    // Quality 0 plays channel 5's first stream, which is missing; quality 2 its last one.
    @Test
    fun playsStreamOrRelayAndShowsErrors() {
        val activity = start(6)
        // Channel 6 plays from its second URL; the loader hides once the player reports the first
        // frame.
        waitFor { activity.view(R.id.loader).visibility == View.GONE }
        activity.userChoice(7)
        // Channel 7's second URL is missing, so the read error's text, which names the exception,
        // reaches a toast, and the lost-source toast follows.
        waitFor { "${ShadowToast.getTextOfLatestToast()}".contains("Exception") }
        assertTrue(ShadowToast.showedToast("Источник потерян"))
        activity.userChoice(5)
        // At quality 0, channel 5 reads its missing first stream, and the toast names the file.
        waitFor { ShadowToast.getTextOfLatestToast().contains("missing.ts") }
        settings.saveVideoQuality(2)
        activity.userChoice(5)
        // The loader shows as soon as the channel changes and hides when the first frame arrives.
        assertEquals(View.VISIBLE, activity.view(R.id.loader).visibility)
        waitFor { activity.view(R.id.loader).visibility == View.GONE }

        MobileTvApplication.instance.channelList = null
        // Without a channel list the activity finishes during create.
        assertTrue(Robolectric.buildActivity(VideoActivity::class.java).create().get().isFinishing)
    }

    @Test
    fun keysZapAndDigitsChooseChannel() {
        val activity = start(1)
        // The order is 1, 2, 5, 6, 7: DOWN moves from 1 to 2, and two UPs move from 2 to 1 and
        // then wrap to 7.
        activity.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(2, list.currentChannelId)
        activity.key(KeyEvent.KEYCODE_DPAD_UP)
        activity.key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("7 Канал 7", (activity.view(R.id.info_panel) as TextView).text)

        // A digit shows the number padded to three places, "005"; the test sleeps 2.5 s of real
        // time before channel 5 is chosen.
        activity.key(KeyEvent.KEYCODE_5)
        assertEquals("005", activity.findViewById<TextView>(R.id.user_input_number)!!.text)
        Thread.sleep(2500)
        waitFor { list.currentChannelId == 5 }
        // No channel has number 9, so once the panel closes channel 5 is still current.
        activity.key(KeyEvent.KEYCODE_9)
        Thread.sleep(2500)
        waitFor { activity.findViewById<View>(R.id.number_panel)!!.visibility == View.GONE }
        assertEquals(5, list.currentChannelId)
    }

    @Test
    fun panelsToggleAndBackClosesThemFirst() {
        val activity = start(1)
        val info = activity.view(R.id.info_panel)
        // ENTER toggles the info panel: the first press hides it, the second shows it again.
        activity.key(KeyEvent.KEYCODE_ENTER)
        assertEquals(View.GONE, info.visibility)
        activity.key(KeyEvent.KEYCODE_ENTER)
        // MENU opens the size panel; 4:3 makes the height three quarters of the width, so 800 wide
        // gives 600.
        activity.key(KeyEvent.KEYCODE_MENU)
        activity.view(R.id.video_size_4_3).performClick()
        val video = activity.view(R.id.video_view).layoutParams
        assertEquals(video.width * 3 / 4, video.height)

        // Back closes one open panel per press, first the info panel and then the size panel; only
        // the third press finishes the activity.
        activity.onBackPressed()
        assertEquals(View.GONE, info.visibility)
        activity.onBackPressed()
        assertEquals(View.GONE, activity.view(R.id.video_size_panel).visibility)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sleepDialogClosesScreenAndCancelRestarts() {
        val activity = start(5)
        val looper = shadowOf(Looper.getMainLooper())
        // The sleep dialog appears after 240 minutes of looper time; cancel starts the count
        // again, so 239 more minutes show nothing and the 240th brings it back.
        looper.idleFor(Duration.ofMinutes(240))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        looper.idleFor(Duration.ofMinutes(239))
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        looper.idleFor(Duration.ofMinutes(1))
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // With no answer, the dialog finishes the screen within ten seconds.
        looper.idleFor(Duration.ofSeconds(10))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun videoBannerPlaysAndSavesNextTime() {
        start(1)
        waitFor { settings.getVideoBannerTime() > 0 }
        // When channel 1's video banner is done, the next banner time is saved about five minutes
        // ahead, checked to within five seconds.
        assertEquals(System.currentTimeMillis() + 5 * 60000.0, settings.getVideoBannerTime().toDouble(), 5000.0)
    }

    @Test
    fun imageBannerShowsAndHidesAfterItsDuration() {
        list.currentChannelId = 2
        // The controller is kept so that the activity can be stopped later.
        val controller = Robolectric.buildActivity(VideoActivity::class.java).setup()
        val image = controller.get().view(R.id.banner_image)
        waitFor { image.visibility == View.VISIBLE }
        // Showing the image banner saves its next time about two minutes ahead.
        assertEquals(System.currentTimeMillis() + 2 * 60000.0, settings.getImageBannerTime().toDouble(), 5000.0)
        // Ten seconds on the TestScheduler are enough for the image to hide.
        timer.advanceTimeBy(10, TimeUnit.SECONDS)
        waitFor { image.visibility == View.GONE }
        // Choosing channel 2 again shows the image again, and stopping the activity hides it at
        // once.
        controller.get().userChoice(2)
        waitFor { image.visibility == View.VISIBLE }
        controller.stop()
        assertEquals(View.GONE, image.visibility)
    }

    @Test
    fun bannerErrorRestartsMainPlayerAndNotDueBannerStaysHidden() {
        // The image banner's time is a minute ahead, so the image is not due yet.
        settings.saveImageBannerTime(System.currentTimeMillis() + 60000)
        val activity = start(5)
        // A separate presenter is wired to the activity's fragment, with a listener that only
        // records a restart.
        val banners = BannerPresenter(activity)
        var restarted = false
        banners.bannerView = activity.fragment
        banners.eventListener = object : BannerPresenter.Events {
            override fun stopMainPlayer() {
            }

            override fun restartMainPlayer() {
                restarted = true
            }
        }
        banners.showBanner(BannerJson(true, "image-bottom", BannerJson.Param(url = "thumb/banner.png")))
        // The missing video file makes the player report an error, which must restart the main
        // player, while the image that is not yet due stays hidden.
        banners.showBanner(BannerJson(true, "video", BannerJson.Param(url = "media/missing.ts")))
        waitFor { restarted }
        assertEquals(View.GONE, activity.view(R.id.banner_image).visibility)
    }
}
