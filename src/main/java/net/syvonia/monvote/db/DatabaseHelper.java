/*
 * Opens the app's SQLite database through ORMLite and, when the database is first created, makes
 * one table for each of seven model classes.
 */
package net.syvonia.monvote.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import net.syvonia.monvote.objects.Category;
import net.syvonia.monvote.objects.Citoyen;
import net.syvonia.monvote.objects.Commune;
import net.syvonia.monvote.objects.Etape;
import net.syvonia.monvote.objects.Lieu;
import net.syvonia.monvote.objects.Pays;
import net.syvonia.monvote.objects.Post;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * This version is passed to the open helper. Raising it makes the framework call onUpgrade on
     * existing databases instead of onCreate.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * File name of the SQLite database on the device.
     */
    private static final String DATABASE_NAME = "monvote";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // All seven creations share one try. If one fails, the tables after it are not created and
        // only the message is logged, and because the exception is caught the open still
        // completes.
        try {
            Log.i("DatabaseHelper", "Database creation");
            TableUtils.createTable(connectionSource, Post.class);
            TableUtils.createTable(connectionSource, Category.class);
            TableUtils.createTable(connectionSource, Citoyen.class);
            TableUtils.createTable(connectionSource, Etape.class);
            TableUtils.createTable(connectionSource, Pays.class);
            TableUtils.createTable(connectionSource, Commune.class);
            TableUtils.createTable(connectionSource, Lieu.class);
        } catch (SQLException e) {
            Log.e("DatabaseHelper", e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
                          int oldVersion, int newVersion) {

    }
}
