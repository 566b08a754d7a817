/*
 * Supplies a fixed set of three tab fragments and their titles to a ViewPager, with getItem and
 * getPageTitle indexed by the same position.
 */
package net.syvonia.monvote.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.Arrays;
import java.util.List;

import net.syvonia.monvote.fragments.TabEtapeFragment;
import net.syvonia.monvote.fragments.TabNewsFragment;
import net.syvonia.monvote.fragments.TabReportingFragment;
import net.syvonia.monvote.fragments.TabVerificationFragment;

public class TabsAdapter extends FragmentPagerAdapter {
    /**
     * Because of this count the pager asks only for positions 0 to 2, and getPageTitle's list has
     * exactly three entries to match.
     */
    private static int NUM_ITEMS = 3;

    public TabsAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    // Returns total number of pages
    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

    // Returns the fragment to display for that page
    @Override
    public Fragment getItem(int position) {
        // The position picks the tab: 0 is list verification, 1 is news and 2 is reporting. The
        // first argument of each newInstance call is the tab's own position.
        switch (position) {
            case 0:
                return TabVerificationFragment.newInstance(0, "Page # 1");
            case 1:
                return TabNewsFragment.newInstance(1, "Page # 0");
            case 2:
                return TabReportingFragment.newInstance(2, "Page # 3");
            default:
                return TabEtapeFragment.newInstance(0, "Page # 1");
        }
    }

    // Returns the page title for the top indicator
    @Override
    public CharSequence getPageTitle(int position) {
        // The list is rebuilt on each call. Its order must match getItem, and a position outside 0
        // to 2 throws from get.
        List<String> titles = Arrays.asList(
                "V\u00e9rification de la liste", "Actualit\u00e9s", "Rapporter");
        return titles.get(position);
    }

}
