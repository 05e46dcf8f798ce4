/*
 * Shows the channel playlist screen. It takes the channel list kept by the application, or creates
 * an empty one, and hands it to a PlaylistPresenter. The list is shown through a playlist fragment
 * and a navigation drawer of groups. The presenter gets this activity as its view in onCreate and
 * again in onStart, is started in onStart, is stopped and detached in onStop, and is destroyed in
 * onDestroy. The isStoped flag follows that cycle so work posted to the UI thread is skipped once
 * the screen is stopped. Drawer picks, channel clicks, key events and number entry are passed to
 * the presenter, and favorite flags are reloaded from settings on every view update.
 */
package tv.bririlio.view.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.bririlio.MobileTvApplication;
import tv.bririlio.MobileTvSettings;
import tv.bririlio.R;
import tv.bririlio.Updater;
import tv.bririlio.dialog.ConfigureDialog;
import tv.bririlio.dialog.FastChangeChannelByNumber;
import tv.bririlio.dialog.ManageFavoriteListDialog;
import tv.bririlio.dialog.VideoQualityDialog;
import tv.bririlio.model.Channel;
import tv.bririlio.model.ChannelList;
import tv.bririlio.model.Group;
import tv.bririlio.presenter.PlaylistPresenter;
import tv.bririlio.view.PlaylistView;
import tv.bririlio.view.fragment.NavigationDrawerFragment;
import tv.bririlio.view.fragment.PlaylistBaseFragment;
import tv.bririlio.view.fragment.PlaylistFragment;

public class PlaylistActivity extends BaseActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, PlaylistView, FastChangeChannelByNumber.EventListener {

    private static final String TAG = "PlaylistActivity";

    private NavigationDrawerFragment mNavigationDrawerFragment;
    private PlaylistBaseFragment playlistFragment;
    private PlaylistPresenter playlistPresenter;
    private ProgressDialog loader;
    private Toolbar toolbar;
    /**
     * Starts true, so a reload posted before the first onStart is ignored; onStart sets it false
     * and onStop sets it true again.
     */
    private boolean isStoped = true;
    private MobileTvSettings settings = new MobileTvSettings();
    /**
     * Time of the last Back press that showed the exit hint. Starting at 0 means the first press
     * always shows the hint, because the elapsed time is far above 5000 ms.
     */
    private Long lastTimeExit = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_playlist);



        // Window.setStatusBarColor only exists from API 21, so older devices keep the theme's
        // default status bar.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        // The list is stored on the application so other screens, such as the video screen, use
        // the same instance.
        ChannelList list = ((MobileTvApplication) getApplication()).getChannelList();

        if (list == null) {
            list = new ChannelList(getString(R.string.default_group_name), getString(R.string.favorite_group_name));
        }

        // The last selected group is restored from settings before the presenter is built around
        // the list.
        list.setCurrentGroupId(settings.getLastGroup());

        playlistPresenter = new PlaylistPresenter(list);

        ((MobileTvApplication) getApplication()).setChannelList(playlistPresenter.getChannelList());

        toolbar = findViewById(R.id.toolbar);

        FragmentManager fm = getSupportFragmentManager();
        // Looking the fragment up by tag reuses the one the fragment manager restored after
        // recreation, so a second copy is not added.
        playlistFragment = (PlaylistBaseFragment) fm.findFragmentByTag("playlist_fragment");

        if (playlistFragment == null) {
            playlistFragment = new PlaylistFragment();
            fm.beginTransaction().replace(R.id.container, playlistFragment, "playlist_fragment").commit();
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.app_name);
        // The drawer fragment is found through the framework fragment manager, while the playlist
        // fragment uses the support manager.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, findViewById(R.id.drawer_layout));


        playlistPresenter.setView(this);
    }

    @Override
    public void onStart() {
        super.onStart();


        // onStop clears the view, so it must be attached again before start() on every return to
        // the screen.
        playlistPresenter.setView(this);
        isStoped = false;

        playlistPresenter.start();

        // The screen is refreshed after the presenter starts, so it shows whatever state start()
        // left in the list.
        updateViewsFromModel();
        playlistFragment.updateChannelThumbs();
    }

    @Override
    public void onStop() {
        super.onStop();

        isStoped = true;
        // The flag is set before the presenter stops, so runnables already queued see the screen
        // as stopped.
        playlistPresenter.stop();
        playlistPresenter.setView(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        playlistPresenter.destroy();
    }


    @Override
    public void onBackPressed() {

        // A second back press within 5 seconds leaves the screen
        if ((System.currentTimeMillis() - lastTimeExit) < 5 * 1000) {
            super.onBackPressed();
        } else {
            // Example: a press at t=10000 ms shows this hint and records 10000. A press at 13000
            // is 3000 ms later and leaves the screen, while one at 16000 shows the hint again.
            Toast.makeText(this, "Для выхода из приложения нажмите кнопку \"Назад\" еще раз", Toast.LENGTH_SHORT).show();
            lastTimeExit = System.currentTimeMillis();
        }


    }

    /**
     * Reads the favorite channel ids stored in settings as a JSON int array and sets or clears
     * each channel's favorite flag. When no favorites are stored, the flags stay as they are.
     */
    private void updateFavoriteChannels() {
        if (settings.isFavoriteChannelsExist()) {
            Gson g = new Gson();
            int[] fav = g.fromJson(settings.getFavoriteChannels(), int[].class);

            List<Channel> channels = playlistPresenter.getChannelList().getAllChannels();
            for (Channel channel : channels) {
                // Arrays.binarySearch only gives a reliable result when the stored id array is
                // sorted in ascending order. A result of 0 or more means the id was found.
                if (Arrays.binarySearch(fav, channel.getId()) >= 0) {
                    channel.setFavorite(true);
                } else {
                    channel.setFavorite(false);
                }
            }
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // The same drawer position is used as the presenter's group index and as the index into
        // the group list for the toolbar title.
        playlistPresenter.changeGroup(position);
        playlistFragment.updateData(playlistPresenter.getChannelList());

        getSupportActionBar().setTitle(playlistPresenter.getGroupList().get(position).getName());

    }


    /**
     * Other groups are not redrawn after the dialog, because only the favorite group's content
     * depends on the favorite set.
     */
    public void showFavoriteDialog() {
        ManageFavoriteListDialog dialog = new ManageFavoriteListDialog(this, playlistPresenter.getChannelList(), new ManageFavoriteListDialog.ManageFavoriteListListener() {
            @Override
            public void favoriteListWasChanged() {
                // -2 is the id of the favorite group
                if (playlistPresenter.getChannelList().getCurrentGroupId() == -2) {
                    playlistFragment.updateData(playlistPresenter.getChannelList());
                }
            }
        });
        dialog.show();
    }

    @Override
    public void showVideoConfig() {
        new ConfigureDialog(this).show();
    }

    @Override
    public void showVideoQuality() {
        new VideoQualityDialog(this).show();
    }

    public boolean isStoped() {
        return isStoped;
    }


    @Override
    public void updateViewsFromModel() {

        final ArrayList<Group> groups = this.playlistPresenter.getGroupList();

        // The title comes from the group saved in settings. The position is range-checked because
        // the lookup may return a negative or stale index, and in that case the title is left
        // unchanged.
        final int position = playlistPresenter.getChannelList().getGroupPositionById(settings.getLastGroup());

        if (groups != null && position >= 0 && position < groups.size()) {
            Group group = groups.get(position);
            if (group != null) {
                toolbar.setTitle(group.getName());
            }
        }

        // Favorite flags are set before the fragment and drawer redraw, so both show the current
        // favorite set.
        updateFavoriteChannels();
        playlistFragment.updateData(playlistPresenter.getChannelList());
        mNavigationDrawerFragment.updateGroupList(playlistPresenter.getChannelList());

    }

    @Override
    public void reloadPlaylistData() {
        Log.e("pl", "reloadPlaylistData");

        // The refresh is posted to the UI thread so any thread may call this method. It does
        // nothing if the screen has stopped by the time it runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (isStoped()) return;
                playlistFragment.adapterNotifyDataSetChanged();

            }
        });
    }

    @Override
    public void toVideoPage() {
        Intent intent = new Intent(this, VideoActivity.class);
        startActivity(intent);
    }

    @Override
    public void showLoader() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any earlier dialog is dismissed first, so repeated calls leave one loader on
                // screen.
                if (loader != null) {
                    loader.dismiss();
                }

                loader = new ProgressDialog(PlaylistActivity.this);
                // The loader cannot be cancelled, so it stays until hideLoader runs.
                loader.setCancelable(false);
                loader.setMessage(getString(R.string.playlist_activity_message_load_playlist));
                loader.show();

            }
        });

    }

    @Override
    public void hideLoader() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loader != null) {
                    loader.dismiss();
                }

            }
        });

    }

    @Override
    public void exitApp() {
        // The whole task goes to the background instead of finishing this activity.
        moveTaskToBack(true);
    }

    @Override
    public void updateApk() {
        Updater.Companion.startUpdateApk(this);
    }

    public void clickChannelItem(int id) {
        playlistPresenter.clickChannelById(id);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // The Menu key is consumed on both down and up but toggles the drawer only on release, so
        // one press toggles once. Back closes an open drawer in the same way; otherwise it falls
        // through to onBackPressed and its double-press exit.
        int keyCode = event.getKeyCode();

        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    mNavigationDrawerFragment.toggleDrawer();
                }
                return true;

            case KeyEvent.KEYCODE_BACK:
                if (mNavigationDrawerFragment.isDrawerOpen()) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        mNavigationDrawerFragment.closeDrawer();
                    }
                    return true;
                }
                break;
        }

        // Digit keys are consumed without further handling
        if ((event.getKeyCode() >= KeyEvent.KEYCODE_0) && (event.getKeyCode() <= KeyEvent.KEYCODE_9)) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }


    @Override
    public void userChoice(int number) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
        this.playlistPresenter.clickChannelByNumber(number);

    }

    @Override
    public Activity getActivityContext() {
        return this;
    }

    @Override
    public boolean isAdded() {
        return true;
    }
}
