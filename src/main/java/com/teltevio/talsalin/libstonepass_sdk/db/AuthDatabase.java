/*
 * Keeps the SDK's authenticator records in a SQLite file through one shared helper per application
 * context. Callers open the database themselves and pass it to each method. Lookups by uid return
 * an AuthRecord or null, while lookups by user name and AAID return a single column or "". Writes
 * replace rows by primary key: insertRecord on uid and saveAaid on username, so each user keeps at
 * most one saved AAID.
 */
package com.teltevio.talsalin.libstonepass_sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's registrations: one row per authenticator record, keyed by its uid, and the AAID each user registered.
 */
public class AuthDatabase extends SQLiteOpenHelper {
    private static AuthDatabase instance;

    public static synchronized AuthDatabase getInstance(Context context) {
        // The cached helper is rebuilt when the caller's application context is a different object
        // from the one it was opened with.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AuthDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private final Context context;

    private AuthDatabase(Context context) {
        // The file is "teltevio_auth.db" at schema version 1 with the default cursor factory;
        // onCreate runs only when the file is first created.
        super(context, "teltevio_auth.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // uid is the primary key, so a second record with the same uid can only get in through the
        // replace in insertRecord.
        db.execSQL("CREATE TABLE auth (uid TEXT PRIMARY KEY, type TEXT, aaid TEXT, username TEXT, appId TEXT, salt TEXT, iv TEXT, counter INTEGER)");
        db.execSQL("CREATE TABLE aaid (username TEXT PRIMARY KEY, aaid TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean containsRecord(SQLiteDatabase db, String uid) {
        return findRecord(db, uid) != null;
    }

    /** The uid of the user's record for the AAID, "" when there is none. */
    public String findUid(SQLiteDatabase db, String username, String aaid) {
        return column(db, "uid", username, aaid);
    }

    public String getIv(SQLiteDatabase db, String username, String aaid) {
        return column(db, "iv", username, aaid);
    }

    private String column(SQLiteDatabase db, String column, String username, String aaid) {
        // If several rows share the user name and AAID, the value comes from whichever row the
        // query returns first. When no row matches, the result is "" rather than null.
        try (Cursor c = db.query("auth", new String[]{column}, "username = ? AND aaid = ?", new String[]{username, aaid}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    public void deleteRecord(SQLiteDatabase db, String uid) {
        db.delete("auth", "uid = ?", new String[]{uid});
    }

    /** Stores the record, replacing one with the same uid. */
    public void insertRecord(SQLiteDatabase db, AuthRecord r) {
        ContentValues v = new ContentValues();
        v.put("uid", r.uid);
        v.put("type", r.type);
        v.put("aaid", r.aaid);
        v.put("username", r.username);
        v.put("appId", r.appId);
        v.put("salt", r.salt);
        v.put("iv", r.iv);
        v.put("counter", r.counter);
        // CONFLICT_REPLACE removes the old row with this uid and inserts the new one.
        // AuthenticationRequestProcessor saves a raised counter this way.
        db.insertWithOnConflict("auth", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public AuthRecord findRecord(SQLiteDatabase db, String uid) {
        try (Cursor c = db.query("auth", new String[]{"type", "aaid", "username", "appId", "salt", "iv", "counter"}, "uid = ?", new String[]{uid}, null, null, null)) {
            if (!c.moveToFirst()) {
                // containsRecord relies on this null to report that no record exists.
                return null;
            }
            AuthRecord r = new AuthRecord();
            r.uid = uid;
            r.type = c.getString(0);
            r.aaid = c.getString(1);
            r.username = c.getString(2);
            r.appId = c.getString(3);
            r.salt = c.getString(4);
            r.iv = c.getString(5);
            r.counter = c.getInt(6);
            return r;
        }
    }

    public void saveAaid(SQLiteDatabase db, String username, String aaid) {
        ContentValues v = new ContentValues();
        v.put("username", username);
        v.put("aaid", aaid);
        // username is the primary key of the aaid table, so saving again for the same user
        // overwrites that user's earlier AAID.
        db.insertWithOnConflict("aaid", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
