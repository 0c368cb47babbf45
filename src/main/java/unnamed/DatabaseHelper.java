/*
 * Stores favourite stations in one SQLite table keyed by url; rows whose favourite flag is 1 are
 * the ones getFavouriteUrls returns. One helper per application context is shared through
 * getInstance. open must run before the add, remove, update and query methods, which use the
 * database it sets, and close clears that field again.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The favourites database: one row per favourite station, keyed by the station's url.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "radio.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_FAVOURITES = "favourites";
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_FAVOURITE = "favourite";

    private static DatabaseHelper instance;
    private final Context context;
    private SQLiteDatabase database;

    public static synchronized DatabaseHelper getInstance(Context context) {
        // A new application (as each test under Robolectric starts) gets its own helper
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new DatabaseHelper(context.getApplicationContext());
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The flag defaults to 1, so a row inserted without it counts as a favourite.
        db.execSQL("CREATE TABLE " + TABLE_FAVOURITES + " (" + COLUMN_URL + " TEXT PRIMARY KEY, "
                + COLUMN_FAVOURITE + " INTEGER NOT NULL DEFAULT 1)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        database = getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        // After close the data methods throw NullPointerException until open is called again.
        database = null;
        super.close();
    }

    public void addFavourite(String url) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_URL, url);
        values.put(COLUMN_FAVOURITE, 1);
        // CONFLICT_REPLACE turns re-adding a url into overwriting its row, resetting the flag to 1
        // instead of failing on the primary key.
        database.insertWithOnConflict(TABLE_FAVOURITES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeFavourite(String url) {
        database.delete(TABLE_FAVOURITES, COLUMN_URL + " = ?", new String[]{url});
    }

    /**
     * Never inserts: with no row for the url nothing changes. A flag other than 1 hides the row
     * from getFavouriteUrls without deleting it.
     */
    public void updateFavourite(String url, int flag) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_FAVOURITE, flag);
        database.update(TABLE_FAVOURITES, values, COLUMN_URL + " = ?", new String[]{url});
    }

    public ArrayList<String> getFavouriteUrls() {
        ArrayList<String> urls = new ArrayList<>();
        try (Cursor cursor = database.query(TABLE_FAVOURITES, new String[]{COLUMN_URL},
                COLUMN_FAVOURITE + " = ?", new String[]{"1"}, null, null, null)) {
            // The cursor closes even if reading throws; an empty table gives an empty list.
            while (cursor.moveToNext())
                urls.add(cursor.getString(0));
        }
        return urls;
    }
}
