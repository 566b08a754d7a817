/*
 * Runs the same feed download as JsonService and, through the onPostsSaved hook, posts a
 * notification when at least one new post was stored. A count of zero, as after a feed that can't
 * be parsed, posts nothing.
 */
package net.syvonia.monvote.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import net.syvonia.monvote.R;
import net.syvonia.monvote.TabsActivity;

/**
 * Refreshes the news like JsonService, and posts a notification that opens the news tab when
 * the feed brought new posts.
 */
public class NotificationService extends JsonService {

    @Override
    protected void onPostsSaved(int newPosts) {
        if (newPosts > 0) {
            Intent news = new Intent(this, TabsActivity.class);
            // Page 1 asks TabsActivity for its news tab.
            news.putExtra("page", 1);
            news.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with flags 0 reuses a matching pending intent, so successive
            // notifications all lead to the same tab.
            PendingIntent pi = PendingIntent.getActivity(this, 0, news, 0);
            Notification notification = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(newPosts + " nouvelle(s) actualit\u00e9(s)")
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .build();
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The fixed id 1 makes a later notification replace the previous one, so the count
            // shown is that of the latest refresh.
            manager.notify(1, notification);
        }
    }
}
