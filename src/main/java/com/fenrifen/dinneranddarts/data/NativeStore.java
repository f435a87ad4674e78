/*
 * Keeps a local SQLite cache of JSON entities grouped by collection, a queue of pending sync
 * operations, and a key-value meta table. Every data method is synchronized on the instance, so
 * calls through one NativeStore run one at a time. Writes replace existing rows. Reads return ""
 * when nothing matches, and mutating methods report success as a boolean or a row id.
 */
package com.fenrifen.dinneranddarts.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;

public final class NativeStore extends SQLiteOpenHelper {
    public static final String DB_NAME = "fenrifen.db";
    public static final int DB_VERSION = 1;
    public NativeStore(Context context) { super(context, DB_NAME, null, DB_VERSION); }
    @Override public void onCreate(SQLiteDatabase db) {
        // The composite key lets the same entity id exist separately in different collections.
        // dirty defaults to 1.
        db.execSQL("CREATE TABLE entity_cache (collection TEXT NOT NULL, entity_id TEXT NOT NULL, json TEXT NOT NULL, updated_at INTEGER NOT NULL, dirty INTEGER NOT NULL DEFAULT 1, PRIMARY KEY(collection, entity_id))");
        // This index matches the collection filter and the newest-first ordering used by
        // listEntityIds.
        db.execSQL("CREATE INDEX idx_entity_cache_collection ON entity_cache(collection, updated_at DESC)");
        // New queue rows start with status 'pending' and zero attempts, because enqueueSync sets
        // neither.
        db.execSQL("CREATE TABLE sync_queue (id INTEGER PRIMARY KEY AUTOINCREMENT, collection TEXT, entity_id TEXT, operation TEXT NOT NULL, payload TEXT, created_at INTEGER NOT NULL, attempts INTEGER NOT NULL DEFAULT 0, status TEXT NOT NULL DEFAULT 'pending', last_error TEXT)");
        db.execSQL("CREATE INDEX idx_sync_queue_status ON sync_queue(status, created_at)");
        db.execSQL("CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT)");
    }
    /**
     * Nothing runs on upgrade, so raising DB_VERSION will not change existing tables.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Returns false without writing when collection or id fails valid or json is null. A replace
     * overwrites the whole row, refreshing updated_at and setting dirty back to 1.
     */
    public synchronized boolean putEntity(String collection, String id, String json) {
        if (!valid(collection) || !valid(id) || json == null) return false;
        ContentValues v = new ContentValues();
        v.put("collection", collection);
        v.put("entity_id", id);
        v.put("json", json);
        v.put("updated_at", System.currentTimeMillis());
        v.put("dirty", 1);
        return getWritableDatabase().insertWithOnConflict("entity_cache", null, v, SQLiteDatabase.CONFLICT_REPLACE) != -1L;
    }

    /**
     * The arguments are not validated. A missing row and a stored empty string both return "".
     */
    public synchronized String getEntity(String collection, String id) {
        try (Cursor c = getReadableDatabase().query("entity_cache", new String[]{"json"}, "collection=? AND entity_id=?", new String[]{collection, id}, null, null, null, "1")) {
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    /**
     * Returns true only when at least one row was removed.
     */
    public synchronized boolean deleteEntity(String collection, String id) {
        return getWritableDatabase().delete("entity_cache", "collection=? AND entity_id=?", new String[]{collection, id}) > 0;
    }

    /**
     * Returns the ids as a JSON array string, newest first. An empty collection gives "[]".
     */
    public synchronized String listEntityIds(String collection) {
        JSONArray arr = new JSONArray();
        try (Cursor c = getReadableDatabase().query("entity_cache", new String[]{"entity_id"}, "collection=?", new String[]{collection}, null, null, "updated_at DESC")) {
            while (c.moveToNext()) arr.put(c.getString(0));
        }
        return arr.toString();
    }

    /**
     * No argument checks apply here. The result is the new row id, or -1 if the insert fails.
     */
    public synchronized long enqueueSync(String collection, String id, String operation, String payload) {
        ContentValues v = new ContentValues();
        v.put("collection", collection);
        v.put("entity_id", id);
        v.put("operation", operation);
        v.put("payload", payload);
        v.put("created_at", System.currentTimeMillis());
        return getWritableDatabase().insert("sync_queue", null, v);
    }

    /**
     * Uses the same key rule as entities. A null value is refused, and an existing key is
     * overwritten.
     */
    public synchronized boolean putMeta(String key, String value) {
        if (!valid(key) || value == null) return false;
        ContentValues v = new ContentValues();
        v.put("key", key);
        v.put("value", value);
        return getWritableDatabase().insertWithOnConflict("meta", null, v, SQLiteDatabase.CONFLICT_REPLACE) != -1L;
    }

    /**
     * An invalid key returns "" without a query, the same result as a missing key.
     */
    public synchronized String getMeta(String key) {
        if (!valid(key)) return "";
        try (Cursor c = getReadableDatabase().query("meta", new String[]{"value"}, "key=?", new String[]{key}, null, null, null, "1")) {
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    /**
     * The short-circuit returns false for an invalid key without opening the database.
     */
    public synchronized boolean deleteMeta(String key) {
        return valid(key) && getWritableDatabase().delete("meta", "key=?", new String[]{key}) > 0;
    }

    /**
     * Blank strings such as "  " fail. The length limit counts the untrimmed string, so 101
     * characters fail even if some are spaces.
     */
    private static boolean valid(String s) { return s != null && !s.trim().isEmpty() && s.length() <= 100; }
}
