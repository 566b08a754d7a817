/*
 * Turns the backend's JSON replies into rows of the local ORMLite database and reads those rows
 * back for the screens. Each method gets its DAO from the app's shared helper through dao(). Parse
 * and database errors are caught and logged, and the method then returns null, false or nothing,
 * so callers must treat those results as failure.
 */
package net.syvonia.monvote.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.j256.ormlite.dao.Dao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.syvonia.monvote.db.Model;
import net.syvonia.monvote.objects.Citoyen;
import net.syvonia.monvote.objects.Commune;
import net.syvonia.monvote.objects.Etape;
import net.syvonia.monvote.objects.Lieu;

/**
 * Reads the backend's JSON replies into the local database, and reads the stored data back.
 */
public class MultiTool {
    private Context mContext;

    public MultiTool(Context context) {
        mContext = context;
    }

    /**
     * Asks the shared helper for the entity's DAO with a String id, which matches the _id keys of
     * the entities stored here.
     */
    private <T> Dao<T, String> dao(Class<T> table) throws SQLException {
        return Model.getHelper(mContext).getDao(table);
    }

    /**
     * Stores the citoyen of a {"data": citoyen} reply as the phone's only user.
     */
    public void saveUserToPhone(String json) {
        try {
            saveUser(new JSONObject(json).getJSONObject("data"));
        } catch (JSONException | SQLException e) {
            Log.v("mytag", "saveUserToPhone error: " + e.getMessage());
        }
    }

    private void saveUser(JSONObject c) throws JSONException, SQLException {
        Dao<Citoyen, String> citoyenDao = dao(Citoyen.class);
        // Clearing the table first keeps one citoyen: a second login replaces the first user. If
        // create then fails, the table is left empty.
        citoyenDao.deleteBuilder().delete();
        // _id is required, since getString throws without it; optString turns any other missing
        // key into "". The reply's _commune and _etape fill commune and etape.
        citoyenDao.create(new Citoyen(c.getString("_id"), c.optString("nom"), c.optString("prenoms"),
                c.optString("telephone"), c.optString("email"), c.optString("_commune"),
                c.optString("_etape")));
    }

    /**
     * The phone's user, or null when none is stored.
     */
    public Citoyen getUserData() {
        try {
            // queryForFirst gives null on an empty table.
            return dao(Citoyen.class).queryBuilder().queryForFirst();
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Reads an auth or registration reply; a logged-in reply's citoyen becomes the phone's user.
     */
    public boolean isUserLoggedIn(String json) {
        try {
            JSONObject reply = new JSONObject(json);
            // optBoolean gives false when isLogged is missing, so such replies count as not logged
            // in.
            if (reply.optBoolean("isLogged")) {
                // A logged-in reply without a data object throws here, so the method returns false
                // and saves no user.
                saveUser(reply.getJSONObject("data"));
                return true;
            }
        } catch (JSONException | SQLException e) {
            Log.v("mytag", "isUserLoggedIn error: " + e.getMessage());
        }
        return false;
    }

    /**
     * Reads data._id without storing anything; null when either key is missing or the text isn't
     * JSON.
     */
    public String getUserId(String json) {
        try {
            return new JSONObject(json).getJSONObject("data").getString("_id");
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Null for an unknown id or a database error; otherwise the _etape string saved from the login
     * or registration reply.
     */
    public String getEtapeId(String userId) {
        Citoyen user = findUser(userId);
        return user == null ? null : user.etape;
    }

    /**
     * The id of the stored commune with that libelle, else the commune id of the stored user with
     * that id.
     */
    public String getCommuneId(String communeOrUserId) {
        try {
            // The argument is tried first as a libelle, so "Cocody" gives that commune's _id. When
            // several communes share the name, the first row returned wins.
            List<Commune> communes = dao(Commune.class).queryForEq("libelle", communeOrUserId);
            if (!communes.isEmpty()) {
                return communes.get(0).get_id();
            }
        } catch (SQLException e) {
            Log.v("mytag", "getCommuneId error: " + e.getMessage());
        }
        // This lookup also runs after a database error on the commune query.
        Citoyen user = findUser(communeOrUserId);
        return user == null ? null : user.commune;
    }

    private Citoyen findUser(String userId) {
        try {
            return dao(Citoyen.class).queryForId(userId);
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Stores the communes of a {"data": [...]} reply and returns them; null when it can't be read.
     */
    public List<Commune> saveFromCommuneApi(String json) {
        try {
            // A bad entry stops the loop: communes upserted before it stay stored, but null is
            // returned.
            JSONArray data = new JSONObject(json).getJSONArray("data");
            Dao<Commune, String> communeDao = dao(Commune.class);
            List<Commune> communes = new ArrayList<Commune>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject c = data.getJSONObject(i);
                Commune commune = new Commune(c.getString("_id"), c.getString("libelle"));
                // createOrUpdate keys on _id, so fetching the same list twice updates the rows and
                // adds no duplicates.
                communeDao.createOrUpdate(commune);
                communes.add(commune);
            }
            return communes;
        } catch (JSONException | SQLException e) {
            Log.v("mytag", "saveFromCommuneApi error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Null signals a database error; an empty table gives an empty list.
     */
    public List<Commune> getCommunes() {
        try {
            return dao(Commune.class).queryForAll();
        } catch (SQLException e) {
            return null;
        }
    }

    public void saveFromEtapeApi(String json) {
        try {
            JSONObject c = new JSONObject(json).getJSONObject("data");
            // Here data is one object, not an array, so each reply stores a single etape.
            dao(Etape.class).createOrUpdate(new Etape(c.getString("_id"), c.optString("libelle"),
                    c.optString("description")));
        } catch (JSONException | SQLException e) {
            Log.v("mytag", "saveFromEtapeApi error: " + e.getMessage());
        }
    }

    public void saveFromLieuxApi(String json) {
        try {
            JSONArray data = new JSONObject(json).getJSONArray("data");
            Dao<Lieu, String> lieuDao = dao(Lieu.class);
            for (int i = 0; i < data.length(); i++) {
                JSONObject c = data.getJSONObject(i);
                // Each place gets an empty description. Every other key is required, and a missing
                // one ends the loop with the earlier places already stored.
                lieuDao.createOrUpdate(new Lieu(c.getString("_id"), c.getString("libelle"), "",
                        c.getString("longitude"), c.getString("latitude"), c.getString("_commune")));
            }
        } catch (JSONException | SQLException e) {
            Log.v("mytag", "saveFromLieuxApi error: " + e.getMessage());
        }
    }

    /**
     * Writes the report's photo where another app can read it; without a photo the same file is
     * returned with any earlier photo removed.
     */
    public File imageFromBitmap(Bitmap bitmap) {
        // The name is fixed, so each call overwrites the previous report photo in the external
        // cache directory.
        File image = new File(mContext.getExternalCacheDir(), "rapport.jpg");
        // Deleting first means a call without a bitmap returns a path with no file behind it, not
        // an older photo.
        image.delete();
        if (bitmap != null) {
            try (FileOutputStream out = new FileOutputStream(image)) {
                // JPEG at quality 90; try-with-resources closes the stream before the file is
                // returned.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                Log.v("mytag", "imageFromBitmap error: " + e.getMessage());
            }
        }
        return image;
    }
}
