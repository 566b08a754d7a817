/*
 * Stand-in for the v7 support library's AppCompatActivity, which no reachable registry serves:
 * a FragmentActivity whose support action bar hands on to the platform's action bar.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    /**
     * The platform action bar of the activity's theme, or null when the theme has none.
     */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        // New wrapper per call; AppCompat reuses one.
        return actionBar == null ? null : new ActionBar(actionBar);
    }
}
