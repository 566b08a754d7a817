package net.syvonia.monvote.db;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Gives every screen the app's one DatabaseHelper.
 */
public class Model {

    /**
     * OpenHelperManager hands out one shared helper, so every caller gets the same instance.
     */
    public static DatabaseHelper getHelper(Context context) {
        return OpenHelperManager.getHelper(context, DatabaseHelper.class);
    }
}
