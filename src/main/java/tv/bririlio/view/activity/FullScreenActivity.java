/*
 * An activity that hides the status bar and hosts one fragment at a time in a given container.
 */
package tv.bririlio.view.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.WindowManager;

public class FullScreenActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // The fragment is found again by the tag "fragment".
    public void addFragment(int containerId, Fragment fragment) {
        // replace removes whatever the container held, and the commit runs later, so the fragment
        // is not yet attached when this returns.
        getFragmentManager().beginTransaction().replace(containerId, fragment, "fragment").commit();
    }
}
