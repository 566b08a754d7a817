/*
 * The app's start on this machine, where Robolectric is the Android host: starts the backend
 * stand-in, launches SplashScreen, lets it run on to TabsActivity and prints what each screen
 * shows. Run it with: mvn -q test -Dtest=Launcher
 */
package net.syvonia.monvote;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        // The backend must be up before the splash starts, so its first downloads can succeed.
        Backend.start();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        System.out.println("SplashScreen: version "
                + ((TextView) splash.findViewById(R.id.versionText)).getText());

        Intent next = null;
        // At most 200 polls, each with 50 ms of real sleep and 500 ms of looper time: about 10 s
        // real and 100 s on the looper clock.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            next = shadowOf(splash).getNextStartedActivity();
        }
        // The tabs are built from the splash's own intent, so any extras it sets apply.
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, next).setup().get();
        ViewPager pager = (ViewPager) tabs.findViewById(R.id.vpPager);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Titles are quoted and joined with ", ", with no separator before the first.
            titles.append(i == 0 ? "" : ", ").append('"').append(pager.getAdapter().getPageTitle(i)).append('"');
        }
        System.out.println(tabs.getClass().getSimpleName() + ": tabs " + titles + "; in front: \""
                + pager.getAdapter().getPageTitle(pager.getCurrentItem()) + "\"");
    }
}
