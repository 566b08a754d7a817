/*
 * Shows a splash layout with the app version, then after a delay opens TabsActivity and finishes
 * itself. onCreate starts a background task, JsonService and a repeating alarm for
 * NotificationService. When a connection is detected, the background task reads the stored posts
 * through ORMLite and queues a communes request on the activity's Volley queue; the request's
 * listener stores the communes through MultiTool. The task then posts the handoff to the main
 * thread. The delay field is static and is raised when the post table is empty, so its value
 * outlives the activity within the process.
 */
package net.syvonia.monvote;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import net.syvonia.monvote.db.Model;
import net.syvonia.monvote.objects.Post;
import net.syvonia.monvote.utils.ConnectionDetector;
import net.syvonia.monvote.utils.JsonService;
import net.syvonia.monvote.utils.MultiTool;
import net.syvonia.monvote.utils.NotificationService;

public class SplashScreen extends Activity {
    /**
     * Delay in ms before leaving the splash. It is static and LoadAsync rewrites it, so once it is
     * set to 8000 it stays 8000 for later launches in the same process.
     */
    private static int SPLASH_TIME_OUT = 2000;
    private TextView versionText;
    private TextView logoText;
    private TextView sloganText;
    private List<Post> postList;
    private RequestQueue queue;
    private Context mContext;
    /**
     * Shared by all instances and assigned in the background task just before the post query.
     */
    private static Dao<Post, String> dao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // One queue per activity, stopped in onDestroy. It must exist before LoadAsync runs,
        // because preloadPaysAndCommunes adds its request to it from that task.
        queue = Volley.newRequestQueue(mContext);
        setContentView(R.layout.splashscreen);
        versionText = (TextView) findViewById(R.id.versionText);
        versionText.setText(getVersion());
        sloganText = (TextView) findViewById(R.id.sloganText);
        sloganText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        // The handoff to TabsActivity is scheduled inside this task, so the splash delay starts
        // after the connection check and the post query, not at this call.
        LoadAsync loadAsync = new LoadAsync();
        loadAsync.execute();
        startService();
        startNotificationService();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatcher threads once the activity is gone.
        queue.stop();
    }

    private void startService() {
        Intent intent = new Intent(mContext, JsonService.class);
        mContext.startService(intent);
    }

    /**
     * Replaces any earlier NotificationService alarm with one that first fires 5 minutes from now
     * and then repeats about every 5 minutes: 5 * 60 * 1000 = 300000 ms for both the first delay
     * and the interval.
     */
    public void startNotificationService() {

        Log.v("mytag", "startNotificationService() called");
        PreferenceManager.getDefaultSharedPreferences(this);
        int minutes = 5;
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent i = new Intent(this, NotificationService.class);
        // Request code 0 and no flags give a matching PendingIntent on each launch, so the cancel
        // below removes the alarm an earlier launch set instead of stacking a second one.
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        am.cancel(pi);
        // minutes <= 0 means notifications are disabled
        if (minutes > 0) {
            // The elapsed-realtime clock counts from boot and the wakeup type wakes the device; an
            // inexact repeat lets the system batch the firings.
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + minutes * 60 * 1000,
                    minutes * 60 * 1000, pi);
        }
    }

    /**
     * Retrieving the PackageManager class
     * Retrieve the version name of the application using the PackageInfo class,
     * ContextName and versionName.
     *
     * @return version name
     */
    public String getVersion() {
        PackageManager manager = mContext.getPackageManager();
        PackageInfo info;
        // Stays null if getPackageInfo throws, and that null is what onCreate passes to the
        // version text.
        String version = null;
        try {
            info = manager.getPackageInfo(
                    mContext.getPackageName(), 0);
            version = "" + info.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Queues the communes request and returns at once; the result is always the empty string,
     * because the response arrives later on the listener, which saves the communes.
     */
    public String preloadPaysAndCommunes() {
        String result = "";
        StringRequest communesRequest = new StringRequest(Request.Method.GET, "https://voting-api.example/api/communes",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", response);
                        // Volley delivers this on the main thread, after preloadPaysAndCommunes
                        // has already returned.
                        new MultiTool(mContext).saveFromCommuneApi(response);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", String.valueOf(error));
                // The error callback also runs on the main thread, so a Toast can be shown even
                // though the request was queued from the background task.
                Toast.makeText(mContext, R.string.network_error_text, Toast.LENGTH_LONG).show();
            }
        }
        );
        queue.add(communesRequest);
        return result;
    }

    private class LoadAsync extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Void result) {

        }


        @Override
        protected Void doInBackground(Void... params) {
            ConnectionDetector cd = new ConnectionDetector(mContext);
            boolean connexion_ok = cd.isConnectingToInternet();
            // only reload data if a connection is established
            if (connexion_ok) {
                try {
                    // The stored posts only decide the delay. An empty table lengthens the wait
                    // from 2000 to 8000 ms, which leaves the communes request more time before the
                    // splash closes.
                    dao = Model.getHelper(mContext).getDao(Post.class);
                    //use queryBuilder to obtain a QueryBuilder from the Post
                    QueryBuilder<Post, String> queryBuilder = dao.queryBuilder();
                    postList = queryBuilder.query();
                    if (postList.size() < 1) {
                        SPLASH_TIME_OUT = 8000;
                    }

                    MultiTool multiTool = new MultiTool(mContext);
                    // The save below is skipped for the empty result, so storing the communes is
                    // left to the request's listener.
                    String result = preloadPaysAndCommunes();
                    if (result != null && !result.isEmpty()) {
                        multiTool.saveFromCommuneApi(result);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            // Posting through a Handler on the main looper makes the Runnable, which starts
            // TabsActivity and finishes the splash, run on the UI thread. SPLASH_TIME_OUT is read
            // at this moment, after any change made above.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadHomeFragment();
                    // close this activity
                    finish();
                }


            }, SPLASH_TIME_OUT);
            return null;
        }

        /**
         * Opens TabsActivity without a page extra, so it starts on its first tab.
         */
        public void loadHomeFragment() {
            Intent intent = new Intent(mContext, TabsActivity.class);
            startActivity(intent);
        }

    }

}
