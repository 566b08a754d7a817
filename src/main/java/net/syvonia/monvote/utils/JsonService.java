/*
 * Started service that fetches the news feed once per start command. It queues a Volley GET; on
 * success it stores the reply through VolleyRequest, passes the count of new posts to
 * onPostsSaved, and then stops itself for that start id. Subclasses react to new posts by
 * overriding onPostsSaved.
 */
package net.syvonia.monvote.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

/**
 * Downloads the news feed, stores it, then stops.
 */
public class JsonService extends Service {
    public static final String FEED_URL = "http://elections-feed.example/json-feed";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses any bind; the work runs through onStartCommand.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        StringRequest req = new StringRequest(Request.Method.GET, FEED_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String jsonText) {
                        onPostsSaved(new VolleyRequest(JsonService.this).savePostsFromOnline(jsonText));
                        // stopSelf(startId) stops the service only if no later start has arrived,
                        // so an overlapping refresh keeps it running.
                        stopSelf(startId);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.v("mytag", "feed download error: " + error);
                        stopSelf(startId);
                    }
                });
        // Each start builds a new request queue; Volley delivers both listeners on the main
        // thread.
        Volley.newRequestQueue(this).add(req);
        // Not sticky: if the process is killed mid-download, the system won't restart the service
        // without a new start.
        return START_NOT_STICKY;
    }

    /**
     * Called once the feed is stored, with the number of posts that were not stored before.
     */
    protected void onPostsSaved(int newPosts) {
    }
}
