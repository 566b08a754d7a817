/*
 * Hosts TabsAdapter's tabs in a ViewPager and can open on a tab the caller picks through an int
 * extra named page.
 */
package net.syvonia.monvote;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import net.syvonia.monvote.adapters.TabsAdapter;

/**
 * Shows the tab fragments of TabsAdapter in a ViewPager.
 */
public class TabsActivity extends FragmentActivity {
    FragmentPagerAdapter adapterViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_activity);

        ViewPager vpPager = (ViewPager) findViewById(R.id.vpPager);
        adapterViewPager = new TabsAdapter(getSupportFragmentManager());
        vpPager.setAdapter(adapterViewPager);

        // getInt returns 0 for a missing key, so 0 means no choice. Tab 0 is already the pager's
        // starting item, so skipping it changes nothing.
        if (getIntent().getExtras() != null && getIntent().getExtras().getInt("page") != 0) {
            int page = getIntent().getExtras().getInt("page");
            vpPager.setCurrentItem(page);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
