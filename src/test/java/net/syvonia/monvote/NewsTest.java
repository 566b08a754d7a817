package net.syvonia.monvote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Backend;
import net.syvonia.monvote.utils.JsonService;
import net.syvonia.monvote.utils.MultiTool;
import net.syvonia.monvote.utils.NotificationService;
import net.syvonia.monvote.utils.VolleyRequest;

/**
 * The news tab, a post's page, and the services that refresh the news.
 */
public class NewsTest extends AppTestBase {

    /**
     * Asks the adapter for a new row without a recycled view, so the text is read without the
     * ListView being laid out.
     */
    private static String rowText(ListView list, int position, int textId) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(textId)).getText().toString();
    }

    /**
     * The adapter is null until the posts are loaded, so waitFor polls for it. The failing-feed
     * test relies on it staying null.
     */
    private static ListView waitForList(TabsActivity tabs) throws InterruptedException {
        ListView list = (ListView) tabs.findViewById(R.id.newsList);
        waitFor("the news list", () -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void newsTabDownloadsTheFeedAndListsItNewestFirstThenATapOpensThePost() throws Exception {
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        ListView list = waitForList(tabs);

        // All four feed posts are listed. Row 0 is the newest, and text2 shows its pubDate.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("R\u00e9clamations sur la liste", rowText(list, 0, android.R.id.text1));
        assertEquals("2015-08-10 07:45:00", rowText(list, 0, android.R.id.text2));
        assertEquals("Ouverture de l'enr\u00f4lement", rowText(list, 3, android.R.id.text1));
        assertEquals(View.GONE, tabs.findViewById(R.id.wifiIcon).getVisibility());

        // The item at position 1 (id 1) is tapped. The Intent this starts is then given to
        // PostDetailActivity, whose WebView must load that post's link.
        list.performItemClick(null, 1, 1);
        Intent detail = shadowOf(tabs).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), detail.getComponent().getClassName());
        PostDetailActivity page = Robolectric.buildActivity(PostDetailActivity.class, detail).setup().get();
        assertEquals("http://elections-feed.example/posts/103",
                shadowOf((android.webkit.WebView) page.findViewById(R.id.postWebView)).getLastLoadedUrl());
    }

    @Test
    public void storedPostsAreListedWithoutDownloading() throws Exception {
        // One post is stored on the phone before the activity exists, so the list should show it
        // and not the four feed posts.
        new VolleyRequest(RuntimeEnvironment.getApplication()).savePostsFromOnline(
                "[{\"id\":\"9\",\"title\":\"D\u00e9j\u00e0 l\u00e0\",\"link\":\"http://elections-feed.example/posts/9\","
                        + "\"pubDate\":\"2015-09-01 12:00:00\",\"excerpt\":\"\"}]");
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
        ListView list = waitForList(tabs);
        // The sleep and the idle give a background download time to post its result to the main
        // looper. A count still at 1 shows that nothing replaced the stored list.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("D\u00e9j\u00e0 l\u00e0", rowText(list, 0, android.R.id.text1));
    }

    @Test
    public void unreachableFeedShowsTheWifiIconWhoseTapTriesAgain() throws Exception {
        String networkError = RuntimeEnvironment.getApplication().getString(R.string.network_error_text);
        TabsActivity tabs;
        // The feed is stopped before the activity is built, so its first download fails.
        // Backend.start creates only a server whose field is null, so the API server is left as it
        // is.
        Backend.stopFeed();
        try {
            tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
            waitFor("the network toast", () -> networkError.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.VISIBLE, tabs.findViewById(R.id.wifiIcon).getVisibility());
            assertNull(((ListView) tabs.findViewById(R.id.newsList)).getAdapter());
        } finally {
            Backend.start();
        }
        // The feed is running again here, so the tap must load all four posts and hide the icon.
        tabs.findViewById(R.id.wifiIcon).performClick();
        assertEquals(4, waitForList(tabs).getAdapter().getCount());
        assertEquals(View.GONE, tabs.findViewById(R.id.wifiIcon).getVisibility());
    }

    @Test
    public void aFeedThatStoresNothingIsDownloadedOnceAndLeavesTheWifiIcon() throws Exception {
        AtomicInteger downloads = new AtomicInteger();
        Backend.stopFeed();
        // Takes port 80 while Backend's feed is stopped. It answers /json-feed with "[]", whose 2
        // bytes match the length given to sendResponseHeaders, and it counts each request.
        HttpServer emptyFeed = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        emptyFeed.createContext("/json-feed", exchange -> {
            downloads.incrementAndGet();
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("[]".getBytes());
            exchange.close();
        });
        emptyFeed.start();
        try {
            TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
            waitFor("the download", () -> downloads.get() == 1);
            // After the first download, half a second and an idle pass without a second request.
            // An empty reply is therefore fetched once and not retried, and the wifi icon stays.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, downloads.get());
            assertEquals(View.VISIBLE, tabs.findViewById(R.id.wifiIcon).getVisibility());
        } finally {
            // Order matters: stopping this server frees port 80 for Backend.start. Otherwise
            // start's BindException handler would leave its feed unstarted.
            emptyFeed.stop(0);
            Backend.start();
        }
    }

    @Test
    public void recreatedTabsListTheNewsAgain() throws Exception {
        ActivityController<TabsActivity> controller = Robolectric.buildActivity(TabsActivity.class).setup();
        waitForList(controller.get());
        // recreate destroys the activity and builds a new one, which must fill its own list again.
        assertEquals(4, waitForList(controller.recreate().get()).getAdapter().getCount());
    }

    @Test
    public void splashStartsTheNewsServicesThenOpensTheTabs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals("1.0", ((TextView) splash.findViewById(R.id.versionText)).getText().toString());

        // getNextStartedService returns the earliest service started, which must be JsonService.
        assertEquals(JsonService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // 5 * 60 * 1000 = 300000 ms, a repeat every five minutes.
        assertEquals(5 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(NotificationService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        waitFor("TabsActivity", () -> {
            // Each poll moves the main looper clock on by one second, so a delayed hand-off to
            // TabsActivity fires without waiting that long in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return shadowOf(splash).peekNextStartedActivity() != null;
        });
        assertEquals(TabsActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The communes arrive in the background. The wait ends when MultiTool's store holds three.
        waitFor("the communes", () -> new MultiTool(app).getCommunes().size() == 3);
    }

    @Test
    public void notificationServicePostsOneNotificationForNewPostsOnly() throws Exception {
        NotificationManager notifications = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationService first = Robolectric.buildService(NotificationService.class).create().get();
        // onStartCommand is called directly with a null Intent and start id 1. The service is
        // expected to stop itself once its download is done.
        first.onStartCommand(null, 0, 1);
        waitFor("the service to stop", () -> shadowOf(first).isStoppedBySelf());

        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent news = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TabsActivity.class.getName(), news.getComponent().getClassName());
        // The notification opens TabsActivity with "page" set to 1. The default of 0 would show
        // that the extra is missing.
        assertEquals(1, news.getIntExtra("page", 0));

        // cancelAll empties the manager, so the count after the second run reflects only that run.
        // Zero means posts already seen raise no notification.
        notifications.cancelAll();
        NotificationService again = Robolectric.buildService(NotificationService.class).create().get();
        again.onStartCommand(null, 0, 2);
        waitFor("the service to stop", () -> shadowOf(again).isStoppedBySelf());
        assertEquals(0, shadowOf(notifications).size());
    }
}
