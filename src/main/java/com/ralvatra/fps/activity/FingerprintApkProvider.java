/*
 * ContentProvider backed by one SQLite table of fingerprint entries, holding a required fpId, a
 * name, an integer user column and a class name, exposed under a single content URI. onCreate
 * builds the static DatabaseHelper, and each data method opens a database through that helper when
 * it is called. insert, update and delete act only when the URI matches the table and notify
 * observers when rows change; query reads the table without checking the match. getOpenHelper
 * exposes the same static helper, so other code can reach the database once onCreate has run.
 */
package com.ralvatra.fps.activity;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

public class FingerprintApkProvider extends ContentProvider
{
    private static final String TAG = "Activity.FingerprintApkProvider";

    private static final String DATABASE_NAME = "fp_apk.db";
    private static final String TABLE_FP_INFO = "fp_apk_info";
    private static final int DATABASE_VERSION = 1;

    /**
     * Static, so it is shared by every provider instance; getOpenHelper returns null until
     * onCreate has assigned it.
     */
    private static DatabaseHelper   dbHelper;
    /**
     * Reassigned at the start of each data call; nothing here relies on its value between calls.
     */
    private SQLiteDatabase          sqlDB;

    private static final String     AUTHORITY = "com.ralvatra.fps.activity.provider";

    public static final Uri FP_INFO_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/fp_apk_info");

    private static UriMatcher mUriMatch = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Code that UriMatcher returns for the table path; any other path yields NO_MATCH (-1).
     */
    private static final int FP_INFO = 0;

    static {
        Log.e(TAG, "mUriMatch.addURI enter!");
        mUriMatch.addURI(AUTHORITY, TABLE_FP_INFO, FP_INFO);
    }

    static class DatabaseHelper extends SQLiteOpenHelper
    {

        public DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i(TAG, "onCreate");
            // Runs on the first open of a new database file. _id autoincrements, and fpId must be
            // supplied on every insert.
            db.execSQL("CREATE TABLE "
                    + TABLE_FP_INFO
                    + " ("
                    + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "fpId" + " TEXT NOT NULL,"
                    + "fpName" + " TEXT,"
                    + "useId" + " INTEGER DEFAULT 0,"
                    + "startClass" + " TEXT"
                    + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.i(TAG, "onUpgrade");
            // Dropping and recreating the table loses every stored row whenever DATABASE_VERSION
            // is raised.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FP_INFO);
            onCreate(db);
        }
    }

    @Override
    public int delete(Uri uri, String whereClause, String[] whereArgs)
    {
        Log.e(TAG, "delete enter");
        int count = 0;
        sqlDB = dbHelper.getWritableDatabase();

        // A non-matching URI returns 0 without touching any rows. Observers are notified only when
        // at least one row was removed.
        if (mUriMatch.match(uri) == FP_INFO)
        {
            count = sqlDB.delete(TABLE_FP_INFO, whereClause, whereArgs);
            if (count > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }

        return count;
    }

    @Override
    public String getType(Uri uri)
    {
        Log.e(TAG, "getType enter");
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        Log.e(TAG, "insert enter");
        Uri rowUri = null;
        sqlDB = dbHelper.getWritableDatabase();

        if (mUriMatch.match(uri) == FP_INFO)
        {
            long id = sqlDB.insert(TABLE_FP_INFO, "", values);
            if (id > 0) {
                rowUri = ContentUris.appendId(uri.buildUpon(), id).build();
                getContext().getContentResolver().notifyChange(rowUri, null);
                return rowUri;
            }
        }
        Log.e(TAG, "Failed to insert row into " + uri);
        return null;
    }

    @Override
    public boolean onCreate(){
        Log.e(TAG, "onCreate 1  ");
        // Building the helper does not open the database; opening waits until the first
        // getWritableDatabase or getReadableDatabase call.
        dbHelper = new DatabaseHelper(getContext());
        return dbHelper != null;
    }

    public static DatabaseHelper getOpenHelper()
    {
        return dbHelper;
    }

    @Override
    public Cursor query(Uri uri, String[] projectionIn, String selection,
            String[] selectionArgs, String sortOrder)
    {
        Log.e(TAG, "query   enter ");
        // The match result is only logged. The table is queried for any URI that reaches this
        // method.
        int match = mUriMatch.match(uri);
        Log.e(TAG, "query   stause  == " + match);

        Log.e(TAG, "mUriMatch.match(uri) == FP_INFO");
        SQLiteQueryBuilder  qb = new SQLiteQueryBuilder();
        sqlDB = dbHelper.getReadableDatabase();
        qb.setTables(TABLE_FP_INFO);
        Cursor c = qb.query(sqlDB, projectionIn, selection, selectionArgs, null,
                null, sortOrder);
        // Ties the cursor to the URI, so notifyChange calls on it from insert, update or delete
        // mark the cursor's data as changed.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        Log.e(TAG, "query   exit");

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        Log.e(TAG, "update enter");
        int count = 0;
        // As with delete, a non-matching URI returns 0 and leaves the database unopened.
        if (mUriMatch.match(uri) == FP_INFO)
        {
            sqlDB = dbHelper.getWritableDatabase();
            count = sqlDB.update(TABLE_FP_INFO, values, selection, selectionArgs);
            if (count > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }

        return count;
    }

}
