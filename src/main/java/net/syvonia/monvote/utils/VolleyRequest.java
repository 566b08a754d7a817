/*
 * Parses the news feed, a top-level JSON array of posts, and upserts each post into the posts
 * table by its id through the shared ORMLite helper.
 */
package net.syvonia.monvote.utils;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;

import net.syvonia.monvote.db.Model;
import net.syvonia.monvote.objects.Post;

public class VolleyRequest {
    private Context mContext;

    public VolleyRequest(Context context) {
        mContext = context;
    }

    /**
     * Stores the posts of the JSON feed, adding new ones and updating known ones; returns how many
     * were new.
     */
    public int savePostsFromOnline(String json) {
        int added = 0;
        try {
            JSONArray feed = new JSONArray(json);
            Dao<Post, String> dao = Model.getHelper(mContext).getDao(Post.class);
            for (int i = 0; i < feed.length(); i++) {
                JSONObject p = feed.getJSONObject(i);
                // id is required; a missing title, link, date or excerpt is stored as an empty
                // string.
                Post post = new Post(p.getString("id"), p.optString("title"), p.optString("link"),
                        p.optString("pubDate"), p.optString("excerpt"));
                // isCreated holds only for an id not yet in the table, so refetching the same feed
                // counts 0, and a feed of 5 posts with 2 unseen returns 2.
                if (dao.createOrUpdate(post).isCreated()) {
                    added++;
                }
            }
        } catch (JSONException | SQLException e) {
            // An error midway keeps the posts stored so far and returns the count reached, e.g. 1
            // when the first entry was new and the second is malformed.
            Log.v("mytag", "savePostsFromOnline error: " + e.getMessage());
        }
        return added;
    }
}
