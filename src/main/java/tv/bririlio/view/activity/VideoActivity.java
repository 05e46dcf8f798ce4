/*
 * Runs full-screen channel playback in a VideoFragment and drives it from remote-control keys.
 * Keys are handled when released: Up and Down change channel through the fragment's presenter,
 * Enter toggles the info panel, and Menu toggles the video size panel. Digit keys build a number
 * of up to three digits in an overlay, and a Timer applies it two seconds after the last digit
 * through userChoice. That method looks the channel up in the application's shared channel list. A
 * SleepTimer runs between onStart and onStop, restarts on every user interaction and opens a sleep
 * dialog when it fires.
 */
package tv.bririlio.view.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import tv.bririlio.MobileTvApplication;
import tv.bririlio.R;
import tv.bririlio.SleepTimer;
import tv.bririlio.dialog.SleepDialog;
import tv.bririlio.model.Channel;
import tv.bririlio.model.ChannelList;
import tv.bririlio.presenter.VideoPresenter;
import tv.bririlio.view.fragment.VideoFragment;

public class VideoActivity extends FullScreenActivity {

    private VideoPresenter presenter;
    VideoFragment fragment;

    private View numberView;
    private TextView numberInput;
    private int inputNumberValue;

    Timer timer;

    private SleepTimer sleepTimer = new SleepTimer(240);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Without a channel list there is nothing to play, so the screen closes.
        if (((MobileTvApplication) getApplication()).getChannelList() == null) {
            finish();
        } else {
            setContentView(R.layout.activity_video);
            addFragment(R.id.content, fragment = new VideoFragment());
        }

        numberView = findViewById(R.id.number_panel);
        numberInput = findViewById(R.id.user_input_number);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Appends one digit to the pending number and caps it at three digits. Example: 1 shows 001,
     * then 2 gives 012, then 5 gives 125, and any further digit is ignored because 125 > 99. Each
     * accepted digit restarts the two-second timer.
     */
    private void addNum(int i) {
        if (inputNumberValue > 99) return;

        inputNumberValue *= 10;
        inputNumberValue += i;

        numberInput.setText(String.format("%03d", inputNumberValue));
        numberView.setVisibility(View.VISIBLE);
        startTimer_HideNumberView();
    }

    // Applies the typed channel number after two seconds without input
    private void startTimer_HideNumberView() {
        // The earlier timer is cancelled, so only the timer from the latest digit applies the
        // number.
        timerStop_HideNumberView();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's background thread, which is why userChoice posts its UI
                // work with runOnUiThread.
                userChoice(inputNumberValue);
            }
        }, 2 * 1000);
    }

    private void timerStop_HideNumberView() {
        if (timer != null)
            timer.cancel();
    }

    @Override
    public void onStart() {
        super.onStart();

        fragment = (VideoFragment) getFragmentManager().findFragmentByTag("fragment");
        // The presenter is fetched from the fragment on each start and used by the key handling.
        presenter = fragment.getPresenter();

        sleepTimer.start();
        sleepTimer.setListener(new SleepTimer.Events() {
            @Override
            public void timeToSleep() {

                new SleepDialog(10, VideoActivity.this).setListener(new SleepDialog.Events() {
                    @Override
                    public void onCancel() {
                        // Cancelling the dialog starts the inactivity countdown again; choosing
                        // sleep closes the screen.
                        sleepTimer.restart();
                    }

                    @Override
                    public void onSleep() {
                        finish();
                    }
                }).show();

            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending number entry is cancelled and cleared, so a stopped screen never applies it and
        // the overlay is hidden on return.
        timerStop_HideNumberView();
        inputNumberValue = 0;
        numberView.setVisibility(View.GONE);
        sleepTimer.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onBackPressed() {
        // Back closes one open panel per press, the info panel first and then the size panel,
        // before it leaves the screen.
        if (fragment.isShowInfoPanel()) {
            fragment.hideInfoPanel();
        } else if (fragment.isVideoSizePanelVisible()) {
            fragment.toggleVideoSizePanel();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key presses go to default handling, and the custom actions run only on release. Up calls
        // playChannelDown and Down calls playChannelUp.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                presenter.playChannelDown();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                presenter.playChannelUp();
                return true;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_ENTER:
                // While the size panel is visible, Enter goes to default dispatch instead of
                // toggling the info panel.
                if (!fragment.isVideoSizePanelVisible()) {
                    fragment.toggleInfoPanel();
                    return true;
                }
                return super.dispatchKeyEvent(event);

            case KeyEvent.KEYCODE_MENU:
                fragment.toggleVideoSizePanel();
                return true;
        }


        if ((event.getKeyCode() >= KeyEvent.KEYCODE_0) && (event.getKeyCode() <= KeyEvent.KEYCODE_9)) {
            int action = event.getAction();
            if (action == KeyEvent.ACTION_UP) {
                // Digit codes are consecutive, so KEYCODE_5 gives 5.
                int number = event.getKeyCode() - KeyEvent.KEYCODE_0;
                addNum(number);
            }
            return true;
        }


        return super.dispatchKeyEvent(event);
    }

    /**
     * Sets the entered number's channel as current in the shared list and asks the presenter to
     * switch to it. A number with no matching channel only clears the input.
     */
    public void userChoice(int number) {
        ChannelList list = ((MobileTvApplication) getApplication()).getChannelList();
        if (list == null) return;

        Channel channel = list.getChannelByNumber(number);

        if (channel != null) {
            list.setCurrentChannelId(channel.getId());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    presenter.toChannel();
                }
            });
        }

        // The overlay is always hidden and the number reset, whether or not a channel matched.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                numberView.setVisibility(View.GONE);
                inputNumberValue = 0;
            }
        });
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key restarts the sleep countdown, so the dialog only appears after a period
        // with no interaction.
        sleepTimer.restart();
        Log.e("user", "onUserInteraction");
    }

}
