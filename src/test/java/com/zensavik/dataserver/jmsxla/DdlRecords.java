/*
 * Builds one XLA record of each DDL kind, plus a commit-only record, for JobsTest to apply, and
 * checks the map message each one becomes. Records are assembled with ChangeRecords; tuple, ddl
 * and columns lay out bodies whose offsets match the XlaFields tables of the map message classes.
 * all returns the records in the order the test expects their messages, and check switches on
 * __TYPE to assert the fields of that kind.
 */
package com.zensavik.dataserver.jmsxla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

import javax.jms.MapMessage;

import example.ChangeRecords;

/**
 * One record of every DDL kind (tuple layouts of XLAconsts) on table APP.T1, and the fields each
 * message must read back.
 */
class DdlRecords {
  /**
   * Table id carried by table-level records; view, sequence, synonym and commit-only records use
   * 0.
   */
  static final long T1 = 700;
  static final int COMMIT = ChangeRecords.COMMIT;

  /**
   * Name goes at offset 0 and owner at 31, matching the NAME and OWNER offsets of the field
   * tables; the caller fills the rest of the buffer.
   */
  static ByteBuffer tuple(int size, String name, String owner) {
    ByteBuffer b = ChangeRecords.buffer(size);
    ChangeRecords.putName(b, 0, name);
    ChangeRecords.putName(b, 31, owner);
    return b;
  }

  static byte[] ddl(int type, long tableId, ByteBuffer tuple) {
    return ChangeRecords.record(type, COMMIT, tableId, 0, 0, tuple.array());
  }

  /**
   * The body is an int count of 1 followed by one column descriptor; types 5 and 6 come back as
   * ADD_COLUMNS and DROP_COLUMNS.
   */
  static byte[] columns(int type, byte[] column) {
    ByteBuffer b = ChangeRecords.buffer(4 + column.length);
    b.putInt(0, 1);
    b.position(4);
    b.put(column);
    return ChangeRecords.record(type, COMMIT, T1, 0, 0, b.array());
  }

  static byte[][] all() {
    // check expects 'F' at 93 as INDEX_TYPE, 'T' at 228 as INDEX_METHOD, 'U' at 229 as UNIQUE and
    // 7 at 232 as HASH_PAGES, with the columns resolving to NAME, column 2 of T1.
    ByteBuffer index = tuple(236, "T1", "APP");
    ChangeRecords.putName(index, 62, "IX1");
    index.put(93, (byte) 'F');
    index.putInt(96, 1);
    index.putInt(100, 2);
    index.put(228, (byte) 'T');
    index.put(229, (byte) 'U');
    index.putInt(232, 7);
    ByteBuffer dropIndex = tuple(96, "T1", "APP");
    ChangeRecords.putName(dropIndex, 62, "IX1");
    // CYCLE byte 1 at 62 and longs 1, 1000 and 5 at 64, 72 and 80, the CreateSeqMapMessage
    // offsets.
    ByteBuffer seq = tuple(88, "S1", "APP");
    seq.put(62, (byte) 1);
    seq.putLong(64, 1);
    seq.putLong(72, 1000);
    seq.putLong(80, 5);
    // T1 and APP at 62 and 93 come back as OBJECT_NAME and OBJECT_OWNER; byte 1 at 124 reads as
    // IS_PUBLIC, and IS_REPLACE is left zero, so it reads false.
    ByteBuffer syn = tuple(128, "SY1", "APP");
    ChangeRecords.putName(syn, 62, "T1");
    ChangeRecords.putName(syn, 93, "APP");
    syn.put(124, (byte) 1);
    ByteBuffer dropSyn = tuple(64, "SY1", "APP");
    dropSyn.put(62, (byte) 1);
    // Same order as the expected __mtyp list in JobsTest; the CREATE_TABLE primary key lists
    // column 1, which check expects as PK_COLUMNS ID.
    return new byte[][] {
        ChangeRecords.createTable(COMMIT, T1, "APP", "T1", new int[] { 1 },
            new byte[][] { ChangeRecords.column("ID", 4, 4, 0, 0, 10, 0, 1),
                ChangeRecords.column("NAME", 12, 20, 8, 36, 0, 0, 0) }),
        ddl(3, T1, index),
        columns(5, ChangeRecords.column("AGE", 5, 2, 40, 42, 5, 0, 0)),
        columns(6, ChangeRecords.column("NAME", 12, 20, 8, 36, 0, 0, 0)),
        ddl(4, T1, dropIndex),
        ddl(14, 0, tuple(72, "V1", "APP")),
        ddl(15, 0, tuple(64, "V1", "APP")),
        ddl(16, 0, seq),
        ddl(17, 0, tuple(64, "S1", "APP")),
        ddl(18, T1, tuple(64, "T1", "APP")),
        ddl(19, 0, syn),
        ddl(20, 0, dropSyn),
        ddl(2, T1, tuple(64, "T1", "APP")),
        ChangeRecords.record(13, COMMIT, 0, 0, 0, new byte[0]) };
  }

  static void check(MapMessage m) throws Exception {
    List names = Collections.list(m.getMapNames());
    // Every record here is built with the commit flag, and every message must carry __TYPE and
    // __mtyp.
    assertTrue(m.getBoolean("__COMMIT"));
    assertTrue(names.contains("__TYPE") && m.itemExists("__mtyp"));
    switch (m.getInt("__TYPE")) {
    case 1:
      assertEquals("T1", m.getString("NAME"));
      assertEquals("APP", m.getString("OWNER"));
      assertEquals("ID;NAME", m.getString("COLUMNS"));
      assertEquals("ID", m.getString("PK_COLUMNS"));
      assertEquals(java.sql.Types.INTEGER, m.getInt("_ID_TYPE"));
      assertEquals(20, m.getInt("_NAME_SIZE"));
      assertTrue(m.getBoolean("_NAME_NULLABLE"));
      assertTrue(m.getBoolean("_ID_INPRIMARYKEY"));
      assertFalse(m.getBoolean("_NAME_OUTOFLINE"));
      assertTrue(m.itemExists("_ID_SCALE"));
      break;
    case 3:
      assertEquals("IX1", m.getString("IXNAME"));
      assertEquals("T1", m.getString("TBLNAME"));
      assertEquals("APP", m.getString("TBLOWNER"));
      assertEquals("NAME", m.getString("COLUMNS"));
      assertEquals("F", m.getString("INDEX_TYPE"));
      assertEquals("T", m.getString("INDEX_METHOD"));
      assertTrue(m.getBoolean("UNIQUE"));
      assertEquals(7, m.getInt("HASH_PAGES"));
      break;
    case 5:
      assertEquals("T1", m.getString("NAME"));
      assertEquals("APP", m.getString("OWNER"));
      assertEquals("AGE", m.getString("COLUMNS"));
      assertEquals(java.sql.Types.SMALLINT, m.getInt("_AGE_TYPE"));
      assertTrue(m.getBoolean("_AGE_NULLABLE"));
      assertTrue(names.contains("_AGE_SIZE"));
      assertFalse(m.itemExists("PK_COLUMNS"));
      break;
    case 6:
      assertEquals("T1", m.getString("NAME"));
      assertEquals("NAME", m.getString("COLUMNS"));
      assertEquals(20, m.getInt("_NAME_SIZE"));
      break;
    case 4:
      assertEquals("T1", m.getString("TABLE_NAME"));
      assertEquals("APP", m.getString("OWNER"));
      assertEquals("IX1", m.getString("INDEX_NAME"));
      break;
    case 16:
      assertEquals("S1", m.getString("NAME"));
      assertTrue(m.getBoolean("CYCLE"));
      assertEquals(1, m.getLong("MIN_VALUE"));
      assertEquals(1000, m.getLong("MAX_VALUE"));
      // INCREMENT is fetched as a String; a long converts under MapMessage's rules, so 5 reads as
      // "5".
      assertEquals("5", m.getString("INCREMENT"));
      break;
    case 19:
      assertEquals("SY1", m.getString("NAME"));
      assertEquals("T1", m.getString("OBJECT_NAME"));
      assertEquals("APP", m.getString("OBJECT_OWNER"));
      assertTrue(m.getBoolean("IS_PUBLIC"));
      assertFalse(m.getBoolean("IS_REPLACE"));
      break;
    case 20:
      assertEquals("SY1", m.getString("NAME"));
      assertTrue(m.getBoolean("IS_PUBLIC"));
      break;
    // The commit-only record has an empty body, so it has no NAME.
    case 13:
      assertFalse(names.contains("NAME"));
      break;
    default: // drop table, truncate, views, drop sequence
      assertEquals("APP", m.getString("OWNER"));
      assertTrue(names.contains("NAME"));
      // Types 14 and 15 (views) expect V1, 17 (drop sequence) expects S1, and 2 and 18 (drop
      // table, truncate) expect T1.
      assertEquals(m.getInt("__TYPE") == 14 || m.getInt("__TYPE") == 15 ? "V1"
          : m.getInt("__TYPE") == 17 ? "S1" : "T1", m.getString("NAME"));
    }
  }
}
