/*
 * Drives the change-record pipeline end to end: each test builds binary records with
 * ChangeRecords, applies them to a fresh database through the helpers inherited from XlaTestCase,
 * and reads the MapMessages a durable subscriber receives, one per record and in record order,
 * table creations included. The remaining tests call DecimalConverter, DestinationImpl and
 * TargetDataStoreImpl directly. The TYPES table and its row must agree: each column's value offset
 * and null offset in createTypes is where typesRow writes that column.
 */
package com.zensavik.dataserver.jmsxla;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.Session;

import org.junit.Test;

import example.ChangeRecords;

/**
 * The rules the jobs rest on: column decoding, special fields, conversions, metadata changes,
 * configuration and the error paths.
 */
public class RulesTest extends XlaTestCase {
  /**
   * Table id of the TYPES table; createTypes and the row record in everyColumnTypeDecodes must
   * both use it, and it differs from PEOPLE (501).
   */
  static final long TYPES = 800;

  /**
   * Fixes the two ChangeRecords.column arguments after nullOffset to 10 and 2 for every TYPES
   * column, where createPeople sets them per column.
   */
  static byte[] col(String name, int type, int size, int offset, int nullOffset, int flags) {
    return ChangeRecords.column(name, type, size, offset, nullOffset, 10, 2, flags);
  }

  /**
   * Each col gives a value offset and a separate null-indicator offset; the empty array stands
   * where createPeople passes { 1 }, and the highest offset, 280, lies inside the 320-byte row.
   */
  static byte[] createTypes() {
    return ChangeRecords.createTable(ChangeRecords.COMMIT, TYPES, "APP", "TYPES", new int[0], new byte[][] {
        col("TI", -6, 1, 0, 1, 0), col("SI", 5, 2, 2, 4, 0), col("II", 4, 4, 8, 12, 0),
        col("BI", -5, 8, 16, 24, 0), col("RF", 7, 4, 28, 32, 0), col("DF", 6, 8, 40, 48, 0),
        col("DT", 9, 4, 52, 56, 0), col("TM", 10, 8, 64, 72, 0), col("TS", 11, 8, 80, 88, 0),
        col("OD", 14, 7, 96, 104, 0), col("OT", 15, 11, 112, 124, 0), col("NU", 13, 22, 128, 150, 0),
        col("DE", 3, 19, 152, 172, 0), col("CH", 1, 5, 176, 181, 0), col("C1", 1, 1, 182, 183, 0),
        col("VC", 12, 10, 184, 202, 0), col("VO", 12, 100, 204, 208, 2), col("NC", -8, 6, 210, 216, 0),
        col("NV", -9, 10, 224, 240, 0), col("BN", -2, 3, 244, 247, 0), col("VB", -3, 8, 248, 264, 0),
        col("RI", -101, 4, 268, 272, 0), col("NL", 4, 4, 276, 280, 0) });
  }

  /**
   * Absolute puts leave the buffer position alone; taking ints lets the tables list values such as
   * 0xCD without casts, and each is cut to its low eight bits.
   */
  static void put(ByteBuffer b, int offset, int[] bytes) {
    for (int i = 0; i < bytes.length; i++) {
      b.put(offset + i, (byte) bytes[i]);
    }
  }

  /**
   * Null-indicator bytes stay zero except at 280, which makes NL the only null column.
   */
  static byte[] typesRow() {
    ByteBuffer r = ChangeRecords.buffer(320);
    // 200 does not fit a signed byte and is stored as -56; the test expects 200 back, so TI is
    // read unsigned.
    r.put(0, (byte) 200);
    r.putShort(2, (short) -3);
    r.putInt(8, 123456);
    r.putLong(16, 1L << 40);
    r.putFloat(28, 1.5f);
    r.putDouble(40, 2.25);
    r.putInt(52, 90273);
    // 3725 seconds is 1 h, 2 min, 5 s, matching the "01:02:05" expected for TM.
    r.putLong(64, 3725);
    // One day plus 1.005 s counted in microseconds; the expected "1753-01-02 00:00:01.005000"
    // shows the count starts at 1753-01-01.
    r.putLong(80, 86400000000L + 1005000L);
    put(r, 96, new int[] { 120, 124, 12, 31, 24, 60, 59 });
    put(r, 112, new int[] { 120, 120, 1, 2, 4, 5, 6, 0x07, 0x5B, 0xCD, 0x15 });
    put(r, 128, new int[] { 5, 0x3D, 100, 78, 56, 102 });
    put(r, 152, new int[] { 10, 2, 0, 0x39, 0x30 });
    put(r, 176, new int[] { 'a', 'b', ' ', ' ', ' ' });
    r.put(182, (byte) 'x');
    // VC is stored in line: an 8-byte length of 5 at its offset 184, then the text at 192.
    r.putLong(184, 5);
    put(r, 192, new int[] { 'h', 'e', 'l', 'l', 'o' });
    // VO has flag 2: its 4-byte slot at 204 holds 96, pointing to 204 + 96 = 300, where an 8-byte
    // length of 3 precedes the text at 308, outside the column's own slot.
    r.putInt(204, 96);
    r.putLong(300, 3);
    put(r, 308, new int[] { 'o', 'u', 't' });
    r.putChar(210, 'a');
    r.putChar(212, 'b');
    r.putChar(214, 'c');
    // The NV length counts bytes, not characters: 4 bytes are the two 2-byte chars at 232 and 234.
    r.putLong(224, 4);
    r.putChar(232, 'h');
    r.putChar(234, '\u00e9');
    put(r, 244, new int[] { 1, 2, 3 });
    r.putLong(248, 2);
    put(r, 256, new int[] { 9, 8 });
    // RI comes back as upper-case hex of these four bytes in stored order, "AB0100FF".
    put(r, 268, new int[] { 0xAB, 0x01, 0x00, 0xFF });
    r.put(280, (byte) 1);
    return r.array();
  }

  @Test
  public void everyColumnTypeDecodes() throws Exception {
    MapMessage m = changes("", 2, new byte[][] { createTypes(),
        ChangeRecords.row(ChangeRecords.INSERT, ChangeRecords.COMMIT, TYPES, typesRow()) })[1];
    assertEquals(new Short((short) 200), m.getObject("TI"));
    assertEquals(200, m.getInt("TI"));
    assertEquals(new Short((short) -3), m.getObject("SI"));
    assertEquals(123456L, m.getLong("II"));
    assertEquals(new Long(1L << 40), m.getObject("BI"));
    assertEquals(1.5f, m.getFloat("RF"), 0);
    assertEquals(new Double(2.25), m.getObject("DF"));
    assertEquals("2000-02-29", m.getString("DT"));
    assertEquals("01:02:05", m.getString("TM"));
    assertEquals("1753-01-02 00:00:01.005000", m.getString("TS"));
    assertEquals("2024-12-31 AD 23:59:58", m.getString("OD"));
    assertEquals("2020-01-02 AD 03:04:05.123456789", m.getString("OT"));
    assertEquals("-123.45", m.getString("NU"));
    assertEquals(-123.45, m.getDouble("NU"), 1e-9);
    assertEquals("-123.45", m.getString("DE"));
    // A CHAR column keeps its trailing spaces; only the one-character C1 comes back as a
    // Character.
    assertEquals("ab   ", m.getString("CH"));
    assertEquals(new Character('x'), m.getObject("C1"));
    assertEquals("hello", m.getString("VC"));
    assertEquals("out", m.getString("VO"));
    assertEquals("abc", m.getString("NC"));
    assertEquals("h\u00e9", m.getString("NV"));
    assertArrayEquals(new byte[] { 1, 2, 3 }, m.getBytes("BN"));
    assertArrayEquals(new byte[] { 9, 8 }, (byte[]) m.getObject("VB"));
    assertEquals("AB0100FF", m.getString("RI"));
    // A null column is left out of the map, so getObject gives null and itemExists false, and it
    // is named in __NULLS instead.
    assertNull(m.getObject("NL"));
    assertFalse(m.itemExists("NL"));
    assertTrue(m.itemExists("VO"));
    assertEquals("NL", m.getString("__NULLS"));
    try {
      m.getInt("NL");
      fail("null primitive");
    } catch (NullPointerException expected) {
    }
  }

  @Test
  public void updatesCarryOldValuesAndTheUpdatedColumns() throws Exception {
    byte[] oldRow = person(1, "Ann", 20), newRow = person(1, "Bob", null);
    // Six extra bytes hold the three shorts appended after both rows.
    ByteBuffer data = ChangeRecords.buffer(oldRow.length + newRow.length + 6);
    // The trailing shorts, a count of 2 and then column numbers 2 and 3, yield "NAME;AGE" below,
    // counting PEOPLE's columns from 1; the record carries both row lengths so the rows can be
    // split.
    data.put(oldRow).put(newRow).putShort((short) 2).putShort((short) 2).putShort((short) 3);
    MapMessage[] m = changes("", 3, new byte[][] { createPeople(PEOPLE),
        ChangeRecords.record(ChangeRecords.UPDATE, ChangeRecords.COMMIT | ChangeRecords.UPDCOLS, PEOPLE,
            oldRow.length, newRow.length, data.array()),
        ChangeRecords.update(ChangeRecords.COMMIT, PEOPLE, oldRow, newRow) });
    assertEquals("NAME;AGE", m[1].getString("__UPDCOLS"));
    assertTrue(Collections.list(m[1].getMapNames()).contains("__UPDCOLS"));
    // Old values come under the column name prefixed with an underscore, new values under the
    // plain name, and the new null AGE goes to __NULLS.
    assertEquals(20, m[1].getInt("_AGE"));
    assertEquals("Bob", m[1].getString("NAME"));
    assertEquals("AGE", m[1].getString("__NULLS"));
    // Without the UPDCOLS flag no __UPDCOLS item is made, yet old values are still carried.
    assertFalse(m[2].itemExists("__UPDCOLS"));
    assertEquals("Ann", m[2].getString("_NAME"));
  }

  @Test
  public void specialFieldsComeFromTheUpdateDescriptor() throws Exception {
    // 0x200 is the flag bit the assertions below read as __AGING_DELETE.
    byte[] plain = insert(ChangeRecords.FIRST | ChangeRecords.COMMIT | 0x200, 1, "Ann", 1);
    // the same insert with a context: its offset at 12, then a 4-byte length and the bytes
    ByteBuffer ctx = ByteBuffer.allocate(plain.length + 7).order(ByteOrder.nativeOrder());
    ctx.put(plain).putInt(3).put(new byte[] { 7, 8, 9 });
    // The record length at offset 4 must grow to cover the appended context, and offset 12 then
    // points the context at the end of the original record.
    ctx.putInt(4, ctx.capacity());
    ctx.putInt(12, plain.length);
    MapMessage[] m = changes("", 3, new byte[][] { createPeople(PEOPLE), plain, ctx.array() });
    assertTrue(m[1].getBoolean("__FIRST"));
    assertTrue(m[1].getBoolean("__AGING_DELETE"));
    assertFalse(m[1].getBoolean("__CASCADING_DELETE"));
    assertFalse(m[1].getBoolean("__REPL"));
    assertEquals(0L, m[1].getLong("__mver"));
    // The delivered descriptor keeps the original length, so the context is not part of it; its
    // first byte is 'U', the mark targetDataStoreRefusesBadInput breaks.
    byte[] delivered = m[1].getBytes("__UPDATE_DESCRIPTOR");
    assertEquals(plain.length, delivered.length);
    assertEquals('U', delivered[0]);
    List names = Collections.list(m[1].getMapNames());
    assertTrue(names.contains("__UPDATE_DESCRIPTOR") && names.contains("__TBLNAME"));
    // A record without a context carries no __CONTEXT item at all.
    assertFalse(names.contains("__CONTEXT"));
    assertArrayEquals(new byte[] { 7, 8, 9 }, m[2].getBytes("__CONTEXT"));
    // Under the JMS conversion rules a byte array reads only as bytes.
    try {
      m[2].getString("__CONTEXT");
      fail("context as text");
    } catch (MessageFormatException expected) {
    }
  }

  @Test
  public void messagesConvertByTheJmsRulesAndAreReadOnly() throws Exception {
    // Type 13 with table id 0 and no data arrives as the commit message, with __TYPE 13.
    MapMessage[] m = changes("", 3, new byte[][] { createPeople(PEOPLE), insert(ChangeRecords.COMMIT, 7, "42", 9),
        ChangeRecords.record(13, ChangeRecords.COMMIT, 0, 0, 0, new byte[0]) });
    // JMS conversions: the text "42" parses as an int, and the int ID reads as "7".
    assertEquals(42, m[1].getInt("NAME"));
    assertEquals("7", m[1].getString("ID"));
    try {
      m[1].getBytes("NAME");
      fail("text as bytes");
    } catch (MessageFormatException expected) {
    }
    try {
      m[1].getChar("NAME");
      fail("char of a wide column");
    } catch (JMSException expected) {
    }
    try {
      m[1].setInt("ID", 1);
      fail("read-only");
    } catch (MessageNotWriteableException expected) {
    }
    MapMessage commit = m[2];
    assertEquals("13", commit.getString("__TYPE"));
    assertEquals(13L, commit.getLong("__TYPE"));
    try {
      commit.getBytes("__mtyp");
      fail("text as bytes");
    } catch (MessageFormatException expected) {
    }
    try {
      commit.getInt("__COMMIT");
      fail("boolean as int");
    } catch (MessageFormatException expected) {
    }
    // clearBody is refused like the setters, so the body cannot be emptied either.
    try {
      commit.clearBody();
      fail("read-only");
    } catch (MessageNotWriteableException expected) {
    }
    // Unknown names give null rather than an exception, and the message has no such property.
    assertNull(commit.getObject("NO_SUCH"));
    assertFalse(commit.propertyExists("x"));
  }

  @Test
  public void rowsFollowAddedAndDroppedColumns() throws Exception {
    // Rows of table T1 with ID at 0 and AGE at 40; the rest stays zero.
    ByteBuffer withAge = ChangeRecords.buffer(48);
    withAge.putInt(0, 1).putShort(40, (short) 33);
    ByteBuffer idOnly = ChangeRecords.buffer(48);
    idOnly.putInt(0, 2);
    byte[][] records = DdlRecords.all();
    // Each of the five records yields a message, so m[2] and m[4] are the two rows, each decoded
    // with the columns in force after the DDL records before it.
    MapMessage[] m = changes("", 5, new byte[][] { records[0], records[2],
        ChangeRecords.row(ChangeRecords.INSERT, ChangeRecords.COMMIT, DdlRecords.T1, withAge.array()),
        records[3], ChangeRecords.row(ChangeRecords.INSERT, ChangeRecords.COMMIT, DdlRecords.T1, idOnly.array()) });
    assertEquals(33, m[2].getInt("AGE"));
    assertTrue(m[2].itemExists("NAME"));
    assertEquals(2, m[4].getInt("ID"));
    // After records[3] NAME is gone from the map names, while AGE still exists because its null
    // byte in the zero-filled row is 0.
    assertFalse(Collections.list(m[4].getMapNames()).contains("NAME"));
    assertTrue(m[4].itemExists("AGE"));
  }

  @Test
  public void databaseCharacterSetDecodesText() throws Exception {
    ByteBuffer row = ChangeRecords.buffer(48);
    row.putInt(0, 1).putLong(8, 3).position(16);
    row.put(new byte[] { 'h', (byte) 0xC3, (byte) 0xA9 });
    MapMessage m = changes(";DatabaseCharacterSet=AL32UTF8", 2, new byte[][] { createPeople(PEOPLE),
        ChangeRecords.row(ChangeRecords.INSERT, ChangeRecords.COMMIT, PEOPLE, row.array()) })[1];
    assertEquals("h\u00e9", m.getString("NAME"));
    try {
      // With count 0 and no records, the exception can come only from subscribing to or opening a
      // database with the unknown set.
      changes(";DatabaseCharacterSet=NOSUCHSET", 0, new byte[0][]);
      fail("unknown character set");
    } catch (JMSException expected) {
    }
  }

  @Test
  public void decimalsFormatWithTheColumnScale() {
    ByteBuffer b = ByteBuffer.allocate(19);
    // The same bytes read 12345 at scale 0 and 1.2345 at scale 4, so the second argument alone
    // places the decimal point.
    b.put(new byte[] { 10, 0, 1, 0x39, 0x30 }).position(0);
    assertEquals("12345", DecimalConverter.convertDecimalToString((short) 10, (short) 0, b));
    b.position(0);
    assertEquals("1.2345", DecimalConverter.convertDecimalToString((short) 10, (short) 4, b));
    // Byte 2 at 0 makes the value negative, and a magnitude of 5 at scale 2 is padded to "-0.05".
    b.put(2, (byte) 0).put(3, (byte) 5).put(4, (byte) 0).position(0);
    assertEquals("-0.05", DecimalConverter.convertDecimalToString((short) 10, (short) 2, b));
  }

  @Test
  public void topicPropertiesAndTheConfigFileSwitch() throws Exception {
    java.util.Map topics = new java.util.HashMap();
    java.util.Properties p = new java.util.Properties();
    p.put("xlaPrefetch", "7");
    p.put("replicatedBookmark", "YES");
    topics.put("t", p);
    DestinationImpl d = new DestinationImpl("t", topics);
    // DestinationImpl finds the Properties stored under its topic name; here the property 7 wins
    // over the argument 5.
    assertEquals(7, d.getXlaPrefetch(5));
    assertTrue(d.isReplicatedBookmark(false));
    // With no connectionString property the topic name itself is returned.
    assertEquals("t", d.getConnStr());
    // Changing p after construction changes the answer, so the Properties are read at each call,
    // and "YES" against "no" shows case is ignored.
    p.put("replicatedBookmark", "no");
    assertFalse(d.isReplicatedBookmark(false));

    String db = newDatabase();
    // With the config file switched off the topic name is the connection string, so the "ignored"
    // topic T never matters; the finally clears the property so later tests read their files
    // again.
    System.setProperty("zensavik.jmsxla.UseConfigFile", "false");
    try {
      Connection c = connect("ignored");
      Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
      assertEquals(db, ((DestinationImpl) s.createTopic(db)).getConnStr());
      s.createDurableSubscriber(s.createTopic(db), newBookmark()).close();
    } finally {
      System.clearProperty("zensavik.jmsxla.UseConfigFile");
    }
  }

  @Test
  public void targetDataStoreRefusesBadInput() throws Exception {
    TargetDataStore target = new TargetDataStoreImpl(newDatabase());
    byte[] bad = insert(ChangeRecords.COMMIT, 1, "Ann", 1);
    // Any first byte other than 'U' marks the record as no update descriptor.
    bad[0] = 'X';
    try {
      target.apply(bad);
      fail("not an update descriptor");
    } catch (JMSException expected) {
    }
    // A second close is accepted without an exception.
    target.close();
    target.close();
    try {
      target.apply(insert(ChangeRecords.COMMIT, 1, "Ann", 1));
      fail("closed");
    } catch (JMSException expected) {
      assertTrue(expected.getMessage().contains("invalid state"));
    }
    try {
      target.apply(null);
      fail("null record");
    } catch (JMSException expected) {
      // A null record after close reports "cannot be null", not "invalid state", so the null check
      // runs first.
      assertTrue(expected.getMessage().contains("cannot be null"));
    }
    try {
      target.commit();
      fail("closed");
    } catch (JMSException expected) {
    }
  }

  @Test
  public void aDatabaseThatCannotBeOpenedIsRefused() throws Exception {
    // Connection and session are created without error; the missing directory is found only when
    // the subscriber opens the database.
    Connection c = connect("DataStore=no/such/dir/db");
    Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
    try {
      s.createDurableSubscriber(s.createTopic("T"), newBookmark());
      fail("no such directory");
    } catch (JMSException expected) {
    }
    try {
      new TargetDataStoreImpl("DataStore=no/such/dir/db");
      fail("no such directory");
    } catch (JMSException expected) {
    }
  }
}
