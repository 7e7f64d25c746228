/*
 * Keeps a history of search strings in a local SQLite table, one row per distinct string with the
 * time it was last saved. Callers share one helper from getInstance. saveQuery writes through an
 * insert-or-replace statement, and getHistory reads the strings back newest first, optionally
 * filtered by a substring, up to a row limit. Because the string is the primary key, saving a
 * repeated search replaces its row and refreshes its timestamp rather than adding a duplicate.
 */
package com.welvanex.SportsTrekker.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.welvanex.SportsTrekker.util.AppLog;

import java.util.ArrayList;

public class SearchHistoryProvider extends SQLiteOpenHelper {
    //---------------------------------------------------------
    // Static members
    //---------------------------------------------------------

    private static final String TAG = "SearchHistoryProvider";

    /**
     * Database variables
     */

    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "history";
    private static final String KEY_QUERY = "query";
    private static final String KEY_DATE = "date";

    private static SearchHistoryProvider mInstance;
    private static final String DATABASE_NAME = "search_history";

    /**
     * Queries
     */

    private static final String QUERY_INSERT_HISTORY = "INSERT OR REPLACE INTO " + TABLE_NAME +
            " ( " + KEY_QUERY + " )  values ( ? );";

    /**
     * The date column defaults to CURRENT_TIMESTAMP, so inserts that name only the query column
     * still record when each row was written.
     */
    private static final String QUERY_TABLE_CREATE = "CREATE TABLE " + TABLE_NAME +
            " (" +
            KEY_QUERY + " TEXT PRIMARY KEY, " +
            KEY_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP);";

    //---------------------------------------------------------
    // SearchHistoryProvider interface
    //---------------------------------------------------------

    public static synchronized SearchHistoryProvider getInstance(Context context) {
        if (mInstance == null) {
            // Holds the application context rather than the caller's, so the long-lived shared
            // instance does not keep a shorter-lived context alive.
            mInstance = new SearchHistoryProvider(context.getApplicationContext());
        }
        return mInstance;
    }

    //---------------------------------------------------------
    // Constructor
    //---------------------------------------------------------
    private SearchHistoryProvider(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    //---------------------------------------------------------
    // SQLiteOpenHelper methods
    //---------------------------------------------------------

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(QUERY_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    //---------------------------------------------------------
    // Search history methods
    //---------------------------------------------------------

    public void saveQuery(String query) {
        // Null and empty strings are ignored, so no row is ever keyed by an empty query.
        if ((query == null) || query.isEmpty()) return;

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Only the query column is bound, so a replaced row gets a fresh default timestamp and
            // moves to the top of getHistory's order.
            SQLiteStatement statement = db.compileStatement(QUERY_INSERT_HISTORY);
            try {
                statement.bindString(1, query);
                statement.execute();
            } finally {
                statement.close();
            }

            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            // The failure is logged and swallowed; since setTransactionSuccessful was not reached,
            // endTransaction rolls the insert back.
            AppLog.d(TAG, "Error while trying to add post to database");
        } finally {
            db.endTransaction();
        }
    }

    public ArrayList<String> getHistory(int limit) {
        // A null filter means no WHERE clause, so this returns the newest entries overall, capped
        // at limit.
        return getHistory(null, limit);
    }

    public ArrayList<String> getHistory(String startsWith, int limit) {
        ArrayList<String> history = new ArrayList<String>();
        String table = TABLE_NAME;
        String[] columns = {KEY_QUERY};
        String where = null;
        String[] query = null;
        // datetime() turns the stored CURRENT_TIMESTAMP text into a comparable value; DESC puts
        // the most recently saved queries first.
        String orderBy = "datetime(" + KEY_DATE + ") DESC";
        String limitS = String.valueOf(limit);

        if ((startsWith != null) && !startsWith.isEmpty()) {
            where = KEY_QUERY + " like ?";
            // Wildcards on both sides match the text anywhere, not only at the start: "ball"
            // matches "football" as well as "ballet".
            query = new String[]{"%" + startsWith + "%"};
        } else if ((startsWith != null) && startsWith.isEmpty()) {
            // An empty filter returns an empty list without opening the database, unlike null,
            // which returns unfiltered history.
            return history;
        }

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(table, columns, where, query, null, null, orderBy, limitS);

        try {
            if (cursor.moveToFirst()) {
                do {
                    String item = cursor.getString(cursor.getColumnIndex(KEY_QUERY));
                    history.add(item);
                } while (cursor.moveToNext());
            }
        }
        catch (Exception e) {
            AppLog.e(TAG, "Error while trying to get posts from database: " + e);
        } finally {
            // The cursor is closed even when reading fails, and any rows read before the error are
            // still returned.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return history;
    }
}
