/*
 * The common base activity; FullScreenActivity extends it.
 */
package tv.bririlio.view.activity;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
