/*
 * Checks the NativeBridge storage methods through what they return and what they leave behind.
 * Page storage strings are compressed as gzip wrapped in Base64, entities and sync requests are
 * kept in the fenrifen.db SQLite database, and the sign-in session is stored there too. The field
 * initializer gives every test a bridge from a freshly started MainActivity. database() opens the
 * same file read-only so a test can inspect the rows the bridge wrote.
 */
package com.fenrifen.dinneranddarts;

import static com.fenrifen.dinneranddarts.AppDriver.*;
import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrifen.dinneranddarts.web.NativeBridge;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class BridgeStorageTest {
  private final NativeBridge bridge = bridge(startMain());

  /**
   * Builds compressed input without going through the bridge, so tests can feed decompressStorage
   * payloads that compressStorage would never produce.
   */
  private static String gzipBase64(byte[] data) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Closing the gzip stream before reading the buffer writes the gzip trailer. Without the
    // close, the encoded data would be incomplete.
    try (GZIPOutputStream gzip = new GZIPOutputStream(out)) { gzip.write(data); }
    return Base64.getEncoder().encodeToString(out.toByteArray());
  }

  private static SQLiteDatabase database() {
    return SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("fenrifen.db").getPath(),
        null, SQLiteDatabase.OPEN_READONLY);
  }

  @Test public void storageCompressionRoundTrip() throws Exception {
    // Repeating the text 200 times makes it compressible. The Chinese and emoji characters
    // exercise multi-byte UTF-8, including a surrogate pair.
    String value = "{\"games\":[\"501 – 双打\",\"Cricket 🎯\"]}".repeat(200);
    String packed = bridge.compressStorage(value);
    assertTrue(packed.length() < value.length());
    assertEquals(value, bridge.decompressStorage(packed));
    // Decoding with the standard library alone confirms the packed form is plain Base64 of gzip of
    // UTF-8, readable without the bridge.
    assertEquals(value, new String(new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(
        Base64.getDecoder().decode(packed))).readAllBytes(), StandardCharsets.UTF_8));
  }

  @Test public void storageCompressionRefusesBadOrOversizedInput() throws Exception {
    assertNull(bridge.compressStorage(null));
    assertNull(bridge.decompressStorage(null));
    // Three refusals in turn: text that is not Base64, valid Base64 that is not gzip, and gzip
    // whose content is not valid UTF-8. All of them yield null rather than an exception.
    assertNull(bridge.decompressStorage("not base64!"));
    assertNull(bridge.decompressStorage(Base64.getEncoder().encodeToString("plain".getBytes(StandardCharsets.UTF_8))));
    assertNull(bridge.decompressStorage(gzipBase64(new byte[] {(byte) 0xc3, (byte) 0x28})));
    // The limit is 32 MiB, 33,554,432 bytes. "€" takes three UTF-8 bytes, so 11,184,811 copies
    // encode to 33,554,433 bytes, one over. As a count of chars it would be under the limit, so
    // the refusal shows the limit is counted in encoded bytes.
    int limit = 32 * 1024 * 1024;
    assertNull(bridge.compressStorage("€".repeat(limit / 3 + 1)));
    // One byte over the limit after decompression is refused, while exactly 33,554,432 ASCII bytes
    // come back whole, so the bound is inclusive.
    assertNull(bridge.decompressStorage(gzipBase64(new byte[limit + 1])));
    assertEquals(limit, bridge.decompressStorage(gzipBase64("a".repeat(limit).getBytes(StandardCharsets.US_ASCII))).length());
  }

  @Test public void entityCacheAndSyncQueueLiveInTheDatabase() throws Exception {
    assertTrue(bridge.putEntity("games", "g1", "{\"score\":1}"));
    // The short sleeps give each write a different clock time.
    Thread.sleep(5);
    assertTrue(bridge.putEntity("games", "g2", "{\"score\":2}"));
    Thread.sleep(5);
    // Writing g1 a second time replaces its row instead of adding one. After g2 is deleted, only
    // g1 and p1 remain.
    assertTrue(bridge.putEntity("games", "g1", "{\"score\":3}"));
    assertTrue(bridge.putEntity("players", "p1", "{}"));
    assertEquals("{\"score\":3}", bridge.getEntity("games", "g1"));
    assertEquals("[\"g1\",\"g2\"]", bridge.listEntityIds("games"));
    assertTrue(bridge.deleteEntity("games", "g2"));
    // A second delete of the same id reports false. A missing entity reads as an empty string, not
    // null.
    assertFalse(bridge.deleteEntity("games", "g2"));
    assertEquals("", bridge.getEntity("games", "g2"));
    assertEquals("[\"g1\"]", bridge.listEntityIds("games"));
    long queued = bridge.enqueueSync("games", "g1", "upsert", "{\"score\":3}");
    assertTrue(queued > 0);

    SQLiteDatabase db = database();
    // Ordering by collection puts "games" before "players", so the first row is g1. Its dirty flag
    // of 1 marks a locally written entity.
    try (Cursor rows = db.rawQuery("SELECT collection, entity_id, json, dirty FROM entity_cache ORDER BY collection", null)) {
      assertEquals(2, rows.getCount());
      rows.moveToFirst();
      assertEquals("games|g1|{\"score\":3}|1", rows.getString(0) + "|" + rows.getString(1) + "|" + rows.getString(2) + "|" + rows.getInt(3));
    }
    try (Cursor rows = db.rawQuery("SELECT id, operation, payload, status, attempts FROM sync_queue", null)) {
      assertEquals(1, rows.getCount());
      rows.moveToFirst();
      // A newly queued request starts as "pending" with zero attempts. Its row id equals the value
      // enqueueSync returned.
      assertEquals(queued + "|upsert|{\"score\":3}|pending|0",
          rows.getLong(0) + "|" + rows.getString(1) + "|" + rows.getString(2) + "|" + rows.getString(3) + "|" + rows.getInt(4));
    } finally {
      db.close();
    }
  }

  /**
   * Empty, whitespace-only or null collection names and ids are refused, as is a null json. Ids up
   * to 100 characters are accepted: 101 fails and exactly 100 is stored.
   */
  @Test public void entityCacheRefusesInvalidKeys() {
    assertFalse(bridge.putEntity("", "g1", "{}"));
    assertFalse(bridge.putEntity("games", "   ", "{}"));
    assertFalse(bridge.putEntity(null, "g1", "{}"));
    assertFalse(bridge.putEntity("games", "x".repeat(101), "{}"));
    assertFalse(bridge.putEntity("games", "g1", null));
    assertTrue(bridge.putEntity("games", "x".repeat(100), "{}"));
    assertEquals("[\"" + "x".repeat(100) + "\"]", bridge.listEntityIds("games"));
  }

  /**
   * The session sits in the meta table under the key b2.auth.session. Reading with no session, or
   * after clearing it, gives an empty string, and storing null is refused.
   */
  @Test public void signInSessionIsStoredReadAndCleared() throws Exception {
    assertEquals("", bridge.getAuthSession());
    assertTrue(bridge.putAuthSession("{\"token\":\"t-1\"}"));
    assertEquals("{\"token\":\"t-1\"}", bridge.getAuthSession());
    SQLiteDatabase db = database();
    try (Cursor row = db.rawQuery("SELECT value FROM meta WHERE key = ?", new String[] {"b2.auth.session"})) {
      assertTrue(row.moveToFirst());
      assertEquals("{\"token\":\"t-1\"}", row.getString(0));
    } finally {
      db.close();
    }
    assertFalse(bridge.putAuthSession(null));
    assertTrue(bridge.clearAuthSession());
    assertEquals("", bridge.getAuthSession());
  }
}
